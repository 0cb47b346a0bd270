package com.mitador.spectre.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.mitador.spectre.companion.R;

/**
 * View binding for R.layout.activity_select_device, whose root is a CoordinatorLayout. All five
 * child IDs must exist or bind() throws.
 */
public final class ActivitySelectDeviceBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final FrameLayout loginToContinueView;

  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final FrameLayout showProgress;

  private ActivitySelectDeviceBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull FrameLayout loginToContinueView,
      @NonNull NestedScrollView nestedScrollView, @NonNull RecyclerView recyclerView,
      @NonNull FrameLayout showProgress) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.loginToContinueView = loginToContinueView;
    this.nestedScrollView = nestedScrollView;
    this.recyclerView = recyclerView;
    this.showProgress = showProgress;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySelectDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySelectDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; the parent only supplies layout params. Attaching happens
    // below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_select_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySelectDeviceBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = rootView.findViewById(id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.loginToContinueView;
      FrameLayout loginToContinueView = rootView.findViewById(id);
      if (loginToContinueView == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      NestedScrollView nestedScrollView = rootView.findViewById(id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.showProgress;
      FrameLayout showProgress = rootView.findViewById(id);
      if (showProgress == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout; a different root type throws ClassCastException
      // here.
      return new ActivitySelectDeviceBinding((CoordinatorLayout) rootView, appbar,
          loginToContinueView, nestedScrollView, recyclerView, showProgress);
    }
    // id holds the ID whose lookup just returned null, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
