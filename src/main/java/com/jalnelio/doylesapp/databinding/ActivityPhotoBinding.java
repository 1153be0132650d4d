/*
 * Binds the photo viewer layout, whose root is a FrameLayout rather than a LinearLayout. inflate
 * turns activity_photo into views, and bind looks up the save button, image, spinner and error
 * text by id, in that order. If one is absent, bind throws a NullPointerException naming the
 * first. Only bind builds an instance, so every public field refers to a view that was found.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code activity_photo.xml}: the full-screen photo, its loading spinner, error text
 * and save button.
 */
public final class ActivityPhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvError;

  private ActivityPhotoBinding(@NonNull FrameLayout rootView, @NonNull Button btnSave,
      @NonNull ImageView ivPhoto, @NonNull ProgressBar progress, @NonNull TextView tvError) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.ivPhoto = ivPhoto;
    this.progress = progress;
    this.tvError = tvError;
  }

  /**
   * The FrameLayout return type and the cast in bind both depend on the root of activity_photo
   * being a FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's own layout_ attributes from the XML are not turned into
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.activity_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhotoBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it names the view that was absent.
    missingId: {
      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      // The lookup searches only under this rootView, so a view with the progress id elsewhere in
      // the window does not satisfy it.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tv_error;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root.
      return new ActivityPhotoBinding((FrameLayout) rootView, btnSave, ivPhoto, progress, tvError);
    }
    // For example, if iv_photo is missing, btn_save is found first, the break leaves id at
    // R.id.iv_photo, and progress and tv_error are not looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
