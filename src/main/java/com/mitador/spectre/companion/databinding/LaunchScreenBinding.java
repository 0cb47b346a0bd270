package com.mitador.spectre.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.mitador.spectre.companion.R;

/**
 * Binding for R.layout.launch_screen. It exposes no child views, only the LinearLayout root.
 */
public final class LaunchScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LaunchScreenBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LaunchScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LaunchScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.launch_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LaunchScreenBinding bind(@NonNull View rootView) {
    // With no child lookups, this explicit check is the only null guard on the argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException.
    return new LaunchScreenBinding((LinearLayout) rootView);
  }
}
