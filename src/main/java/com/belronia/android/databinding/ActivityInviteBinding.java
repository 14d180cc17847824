/*
 * Binds the activity_invite layout, whose root is a CoordinatorLayout, to typed view references.
 * Either inflate overload inflates the layout and hands its root to bind. bind finds the app bar,
 * three text views, description, header icon, share button and toolbar by id. It keeps the root
 * and the three credit and title TextViews, and throws on the first required id that is absent.
 */
package com.belronia.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.belronia.android.R;
import com.google.android.material.appbar.AppBarLayout;

public final class ActivityInviteBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView currentCredits;

  @NonNull
  public final TextView inviteTitle;

  @NonNull
  public final TextView totalCredits;

  /**
   * Reached only through bind. The parameters follow the order in which bind looks up the views.
   */
  private ActivityInviteBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull TextView currentCredits, @NonNull TextView desc,
      @NonNull AppCompatImageView headerIcon, @NonNull TextView inviteTitle,
      @NonNull Button shareButton, @NonNull Toolbar toolbar, @NonNull TextView totalCredits) {
    this.rootView = rootView;
    this.currentCredits = currentCredits;
    this.inviteTitle = inviteTitle;
    this.totalCredits = totalCredits;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent and no attaching, so the returned root has no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view as the layout root, which bind needs; a true
    // flag here would return parent instead.
    View root = inflater.inflate(R.layout.activity_invite, parent, false);
    // parent may be null only when attachToParent is false; otherwise addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInviteBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Any null lookup jumps past the return to the throw below, with id naming the view that was
    // missing.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = rootView.findViewById(id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.currentCredits;
      TextView currentCredits = rootView.findViewById(id);
      if (currentCredits == null) {
        break missingId;
      }

      id = R.id.desc;
      TextView desc = rootView.findViewById(id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.headerIcon;
      AppCompatImageView headerIcon = rootView.findViewById(id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.inviteTitle;
      TextView inviteTitle = rootView.findViewById(id);
      if (inviteTitle == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = rootView.findViewById(id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.totalCredits;
      TextView totalCredits = rootView.findViewById(id);
      if (totalCredits == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a CoordinatorLayout.
      return new ActivityInviteBinding((CoordinatorLayout) rootView, appbar, currentCredits, desc,
          headerIcon, inviteTitle, shareButton, toolbar, totalCredits);
    }
    // Builds the message from the resource name of the last id tried, which is the one that
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
