/*
 * Wraps the video screen layout: inflate builds activity_video, and bind looks up the VideoView
 * and then the error TextView under a FrameLayout root. If either is absent, bind throws a
 * NullPointerException that names the first id not found. The private constructor means an
 * instance only comes from a bind call that found both views.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code activity_video.xml} — a video view and an error text on a
 * {@link FrameLayout} root.
 */
public final class ActivityVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VideoView video;

  @NonNull
  public final TextView tvError;

  private ActivityVideoBinding(@NonNull FrameLayout rootView, @NonNull VideoView video,
      @NonNull TextView tvError) {
    this.rootView = rootView;
    this.video = video;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false and added by hand, so passing true with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.activity_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the id whose lookup returned null.
    int id;
    missingId: {
      id = R.id.video;
      VideoView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // rootView must be a FrameLayout, or this cast throws ClassCastException after both lookups
      // succeed.
      return new ActivityVideoBinding((FrameLayout) rootView, video, tvError);
    }
    // If video and tv_error are both missing, the first check already breaks out, so the message
    // names video.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
