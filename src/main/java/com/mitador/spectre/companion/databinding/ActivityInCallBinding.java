package com.mitador.spectre.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.mitador.spectre.companion.R;

/**
 * View binding for R.layout.activity_in_call. Every public field is a required view, so removing
 * or renaming an ID in the layout makes bind() throw at runtime.
 */
public final class ActivityInCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView callStatusTextView;

  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageButton endCallButton;

  @NonNull
  public final ImageButton holdButton;

  @NonNull
  public final TextView holdTextView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final ImageButton muteButton;

  @NonNull
  public final TextView muteTextView;

  @NonNull
  public final TextView participantTextView;

  @NonNull
  public final ConstraintLayout sceneInCallButtons;

  @NonNull
  public final FrameLayout sceneRoot;

  @NonNull
  public final TextView speakerTextView;

  @NonNull
  public final ImageButton speakerphoneButton;

  private ActivityInCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView callStatusTextView, @NonNull ConstraintLayout constraintLayout,
      @NonNull ImageButton endCallButton, @NonNull ImageButton holdButton,
      @NonNull TextView holdTextView, @NonNull ImageView imageView,
      @NonNull ImageButton muteButton, @NonNull TextView muteTextView,
      @NonNull TextView participantTextView, @NonNull ConstraintLayout sceneInCallButtons,
      @NonNull FrameLayout sceneRoot, @NonNull TextView speakerTextView,
      @NonNull ImageButton speakerphoneButton) {
    this.rootView = rootView;
    this.callStatusTextView = callStatusTextView;
    this.constraintLayout = constraintLayout;
    this.endCallButton = endCallButton;
    this.holdButton = holdButton;
    this.holdTextView = holdTextView;
    this.imageView = imageView;
    this.muteButton = muteButton;
    this.muteTextView = muteTextView;
    this.participantTextView = participantTextView;
    this.sceneInCallButtons = sceneInCallButtons;
    this.sceneRoot = sceneRoot;
    this.speakerTextView = speakerTextView;
    this.speakerphoneButton = speakerphoneButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInCallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes are not resolved against a container.
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches; the parent only supplies layout params. Attaching is done
   * explicitly with addView, so passing attachToParent true requires a non-null parent.
   */
  @NonNull
  public static ActivityInCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_in_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInCallBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.call_status_text_view;
      TextView callStatusTextView = rootView.findViewById(id);
      if (callStatusTextView == null) {
        break missingId;
      }

      // The constraintLayout field is the root view itself, not a child, so it needs no lookup or
      // null check.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.end_call_button;
      ImageButton endCallButton = rootView.findViewById(id);
      if (endCallButton == null) {
        break missingId;
      }

      id = R.id.hold_button;
      ImageButton holdButton = rootView.findViewById(id);
      if (holdButton == null) {
        break missingId;
      }

      id = R.id.hold_text_view;
      TextView holdTextView = rootView.findViewById(id);
      if (holdTextView == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.mute_button;
      ImageButton muteButton = rootView.findViewById(id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.mute_text_view;
      TextView muteTextView = rootView.findViewById(id);
      if (muteTextView == null) {
        break missingId;
      }

      id = R.id.participant_text_view;
      TextView participantTextView = rootView.findViewById(id);
      if (participantTextView == null) {
        break missingId;
      }

      id = R.id.scene_in_call_buttons;
      ConstraintLayout sceneInCallButtons = rootView.findViewById(id);
      if (sceneInCallButtons == null) {
        break missingId;
      }

      id = R.id.scene_root;
      FrameLayout sceneRoot = rootView.findViewById(id);
      if (sceneRoot == null) {
        break missingId;
      }

      id = R.id.speaker_text_view;
      TextView speakerTextView = rootView.findViewById(id);
      if (speakerTextView == null) {
        break missingId;
      }

      id = R.id.speakerphone_button;
      ImageButton speakerphoneButton = rootView.findViewById(id);
      if (speakerphoneButton == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other root type throws ClassCastException here
      // instead of the missing-view error.
      return new ActivityInCallBinding((ConstraintLayout) rootView, callStatusTextView,
          constraintLayout, endCallButton, holdButton, holdTextView, imageView, muteButton,
          muteTextView, participantTextView, sceneInCallButtons, sceneRoot, speakerTextView,
          speakerphoneButton);
    }
    // id still holds the last ID tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
