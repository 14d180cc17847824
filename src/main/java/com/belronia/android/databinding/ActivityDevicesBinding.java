/*
 * Binds the activity_devices layout to typed view references. inflate builds the view tree and
 * passes its root to bind. bind looks up each required child by id and either returns a binding
 * holding the root ConstraintLayout and six child views, or throws naming the first id it did not
 * find. The lookups run in a fixed order, so when several views are missing only the first one in
 * that order is reported. The mydevices ImageView and the toolbar must also be present for bind to
 * succeed.
 */
package com.belronia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.belronia.android.R;
import com.github.ybq.android.spinkit.SpinKitView;

public final class ActivityDevicesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout devicesList;

  @NonNull
  public final ScrollView devicesScrollView;

  @NonNull
  public final SpinKitView progressBar;

  @NonNull
  public final CardView scanQrcode;

  @NonNull
  public final PreviewView viewFinder;

  @NonNull
  public final TextView webUrl;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ActivityDevicesBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout devicesList, @NonNull ScrollView devicesScrollView,
      @NonNull ImageView mydevices, @NonNull SpinKitView progressBar,
      @NonNull CardView scanQrcode, @NonNull Toolbar toolbar, @NonNull PreviewView viewFinder,
      @NonNull TextView webUrl) {
    this.rootView = rootView;
    this.devicesList = devicesList;
    this.devicesScrollView = devicesScrollView;
    this.progressBar = progressBar;
    this.scanQrcode = scanQrcode;
    this.viewFinder = viewFinder;
    this.webUrl = webUrl;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets parent supply layout parameters while inflate still returns the
    // layout's own root, not the parent; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_devices, parent, false);
    // When attachToParent is true, parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDevicesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block with id still holding the missing view's id; only a
    // full run of every lookup reaches the return.
    missingId: {
      id = R.id.devicesList;
      LinearLayout devicesList = rootView.findViewById(id);
      if (devicesList == null) {
        break missingId;
      }

      id = R.id.devicesScrollView;
      ScrollView devicesScrollView = rootView.findViewById(id);
      if (devicesScrollView == null) {
        break missingId;
      }

      id = R.id.mydevices;
      ImageView mydevices = rootView.findViewById(id);
      if (mydevices == null) {
        break missingId;
      }

      id = R.id.progressBar;
      SpinKitView progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scanQrcode;
      CardView scanQrcode = rootView.findViewById(id);
      if (scanQrcode == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = rootView.findViewById(id);
      if (viewFinder == null) {
        break missingId;
      }

      id = R.id.webUrl;
      TextView webUrl = rootView.findViewById(id);
      if (webUrl == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ConstraintLayout.
      return new ActivityDevicesBinding((ConstraintLayout) rootView, devicesList,
          devicesScrollView, mydevices, progressBar, scanQrcode, toolbar, viewFinder, webUrl);
    }
    // getResourceName turns the numeric id into its full resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
