// Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions, RxJava 2 flavour, not served):
// asks the platform for runtime permissions through a headless fragment added to the activity and
// emits the answers as RxJava 2 Observables. Permissions already granted are not asked again.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {

  static final String TAG = RxPermissions.class.getName();

  private final FragmentActivity activity;
  private PermissionsFragment fragment;

  public RxPermissions(@NonNull FragmentActivity activity) {
    this.activity = activity;
  }

  /** Emits true when every permission is granted, false otherwise. */
  public Observable<Boolean> request(final String... permissions) {
    return requestEach(permissions).toList().toObservable().map(results -> {
      for (Permission permission : results) {
        if (!permission.granted) {
          return false;
        }
      }
      return true;
    });
  }

  /**
   * Emits one Permission for the whole set: granted if all are, with the rationale flag if any
   * denied one may still be asked again.
   */
  public Observable<Permission> requestEachCombined(final String... permissions) {
    return requestEach(permissions).toList().toObservable().map(results -> {
      StringBuilder names = new StringBuilder();
      boolean granted = true;
      boolean rationale = false;
      for (Permission permission : results) {
        names.append(names.length() == 0 ? "" : ", ").append(permission.name);
        granted &= permission.granted;
        rationale |= !permission.granted && permission.shouldShowRequestPermissionRationale;
      }
      return new Permission(names.toString(), granted, rationale);
    });
  }

  private Observable<Permission> requestEach(final String... permissions) {
    if (permissions == null || permissions.length == 0) {
      throw new IllegalArgumentException("RxPermissions.request requires at least one input permission");
    }
    return Observable.defer(() -> {
      List<Observable<Permission>> answers = new ArrayList<>();
      List<String> toAsk = new ArrayList<>();
      PermissionsFragment fragment = fragment();
      for (String permission : permissions) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
          answers.add(Observable.just(new Permission(permission, true, false)));
        } else {
          PublishSubject<Permission> subject = fragment.subjects.get(permission);
          if (subject == null) {
            subject = PublishSubject.create();
            fragment.subjects.put(permission, subject);
            toAsk.add(permission);
          }
          answers.add(subject);
        }
      }
      if (!toAsk.isEmpty()) {
        fragment.requestPermissions(toAsk.toArray(new String[0]), PermissionsFragment.REQUEST_CODE);
      }
      return Observable.concat(answers);
    });
  }

  private PermissionsFragment fragment() {
    if (fragment == null) {
      FragmentManager manager = activity.getSupportFragmentManager();
      fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
      if (fragment == null) {
        fragment = new PermissionsFragment();
        manager.beginTransaction().add(fragment, TAG).commitNow();
      }
    }
    return fragment;
  }

  /** Headless fragment that receives the platform's permission answers. */
  public static class PermissionsFragment extends Fragment {
    static final int REQUEST_CODE = 42;

    final Map<String, PublishSubject<Permission>> subjects = new HashMap<>();

    public PermissionsFragment() {
      setRetainInstance(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode != REQUEST_CODE) {
        return;
      }
      for (int i = 0; i < permissions.length; i++) {
        PublishSubject<Permission> subject = subjects.remove(permissions[i]);
        if (subject == null) {
          continue;
        }
        boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
        subject.onNext(new Permission(permissions[i], granted,
            !granted && shouldShowRequestPermissionRationale(permissions[i])));
        subject.onComplete();
      }
    }
  }
}
