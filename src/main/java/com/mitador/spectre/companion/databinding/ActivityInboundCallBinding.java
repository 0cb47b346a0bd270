package com.mitador.spectre.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.mitador.spectre.companion.R;

/**
 * View binding for R.layout.activity_inbound_call. All five views are required, so the layout must
 * keep each ID or bind() throws.
 */
public final class ActivityInboundCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton answerCallButton;

  @NonNull
  public final TextView callStatusTextView;

  @NonNull
  public final ImageButton endCallButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView participantTextView;

  private ActivityInboundCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton answerCallButton, @NonNull TextView callStatusTextView,
      @NonNull ImageButton endCallButton, @NonNull ImageView imageView,
      @NonNull TextView participantTextView) {
    this.rootView = rootView;
    this.answerCallButton = answerCallButton;
    this.callStatusTextView = callStatusTextView;
    this.endCallButton = endCallButton;
    this.imageView = imageView;
    this.participantTextView = participantTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInboundCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInboundCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is explicit, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_inbound_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInboundCallBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.answer_call_button;
      ImageButton answerCallButton = rootView.findViewById(id);
      if (answerCallButton == null) {
        break missingId;
      }

      id = R.id.call_status_text_view;
      TextView callStatusTextView = rootView.findViewById(id);
      if (callStatusTextView == null) {
        break missingId;
      }

      id = R.id.end_call_button;
      ImageButton endCallButton = rootView.findViewById(id);
      if (endCallButton == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.participant_text_view;
      TextView participantTextView = rootView.findViewById(id);
      if (participantTextView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException.
      return new ActivityInboundCallBinding((ConstraintLayout) rootView, answerCallButton,
          callStatusTextView, endCallButton, imageView, participantTextView);
    }
    // id is the ID whose lookup failed, because each lookup overwrites it before its check.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
