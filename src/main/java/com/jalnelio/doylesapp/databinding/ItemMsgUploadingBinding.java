/*
 * Wraps the uploading placeholder row, which exposes only its root; inflate loads the layout, and
 * bind does no child lookups, just a null check and a cast.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code item_msg_uploading.xml} — the uploading placeholder
 * bubble. No child views are bound.
 */
public final class ItemMsgUploadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemMsgUploadingBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgUploadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgUploadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_msg_uploading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgUploadingBinding bind(@NonNull View rootView) {
    // With no child lookups, this explicit check is the only thing that rejects a null root.
    // Casting null would otherwise succeed and build a binding around null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a LinearLayout.
    return new ItemMsgUploadingBinding((LinearLayout) rootView);
  }
}
