/*
 * Gives typed access to the attachment sheet's three option rows, each a TextView under a
 * LinearLayout root. inflate loads the sheet layout, attaches it to a container only on request,
 * and passes the root to bind. bind checks the camera, GIF and photo rows in that order and
 * throws, naming the first one missing.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code sheet_attach.xml} — the attachment sheet content.
 * Three rows: camera, GIF and photo.
 */
public final class SheetAttachBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView attachCamera;

  @NonNull
  public final TextView attachGif;

  @NonNull
  public final TextView attachPhoto;

  private SheetAttachBinding(@NonNull LinearLayout rootView, @NonNull TextView attachCamera,
      @NonNull TextView attachGif, @NonNull TextView attachPhoto) {
    this.rootView = rootView;
    this.attachCamera = attachCamera;
    this.attachGif = attachGif;
    this.attachPhoto = attachPhoto;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAttachBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAttachBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater itself never attaches the layout. When attachToParent is true, the root is
    // added with addView, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.sheet_attach, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAttachBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before every search so the error path knows which lookup failed. With
    // attach_gif absent, id stays R.id.attach_gif and attach_photo is not looked up.
    missingId: {
      id = R.id.attach_camera;
      TextView attachCamera = ViewBindings.findChildViewById(rootView, id);
      if (attachCamera == null) {
        break missingId;
      }

      id = R.id.attach_gif;
      TextView attachGif = ViewBindings.findChildViewById(rootView, id);
      if (attachGif == null) {
        break missingId;
      }

      id = R.id.attach_photo;
      TextView attachPhoto = ViewBindings.findChildViewById(rootView, id);
      if (attachPhoto == null) {
        break missingId;
      }

      return new SheetAttachBinding((LinearLayout) rootView, attachCamera, attachGif, attachPhoto);
    }
    // The resource name of the missing ID goes into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
