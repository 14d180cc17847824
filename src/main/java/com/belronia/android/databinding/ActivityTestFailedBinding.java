/*
 * Binds the activity_test_failed layout to its two buttons. inflate creates the view tree and bind
 * looks up troubleshootButton and then tryAgainButton. If both are found, it returns a binding
 * holding them with the ConstraintLayout root; otherwise it throws, naming the first absent id.
 */
package com.belronia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.belronia.android.R;

public final class ActivityTestFailedBinding implements ViewBinding {
  /**
   * Must be a ConstraintLayout; bind casts to this type without checking.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button troubleshootButton;

  @NonNull
  public final Button tryAgainButton;

  /**
   * Private constructor; callers go through inflate or bind, which guarantee non-null views.
   */
  private ActivityTestFailedBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button troubleshootButton, @NonNull Button tryAgainButton) {
    this.rootView = rootView;
    this.troubleshootButton = troubleshootButton;
    this.tryAgainButton = tryAgainButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTestFailedBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTestFailedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the layout's own root as the result; attaching, if requested, happens
    // next.
    View root = inflater.inflate(R.layout.activity_test_failed, parent, false);
    // A true attachToParent with a null parent makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTestFailedBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // On a null lookup, id still holds that view's id and control breaks to the error path.
    missingId: {
      id = R.id.troubleshootButton;
      Button troubleshootButton = rootView.findViewById(id);
      if (troubleshootButton == null) {
        break missingId;
      }

      id = R.id.tryAgainButton;
      Button tryAgainButton = rootView.findViewById(id);
      if (tryAgainButton == null) {
        break missingId;
      }

      return new ActivityTestFailedBinding((ConstraintLayout) rootView, troubleshootButton,
          tryAgainButton);
    }
    // Turns the failing numeric id into a readable resource name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
