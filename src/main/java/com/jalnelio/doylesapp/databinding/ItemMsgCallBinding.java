/*
 * Gives typed access to the call-record row. inflate loads the row layout, optionally adds it to a
 * container, then bind checks that both text views exist and packages them with the LinearLayout
 * root. Instances are created only through bind, so every field is non-null once an instance
 * exists.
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
 * Binding for {@code item_msg_call.xml} — the call-record row with its
 * call text and time.
 */
public final class ItemMsgCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvCallText;

  @NonNull
  public final TextView tvTime;

  private ItemMsgCallBinding(@NonNull LinearLayout rootView, @NonNull TextView tvCallText,
      @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.tvCallText = tvCallText;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root that was passed to bind, narrowed to LinearLayout so callers need no
    // cast.
    return rootView;
  }

  @NonNull
  public static ItemMsgCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_msg_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgCallBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in a fixed order and id is updated before each one, so if several views are
      // missing only the first is reported, tv_call_text before tv_time.
      id = R.id.tv_call_text;
      TextView tvCallText = ViewBindings.findChildViewById(rootView, id);
      if (tvCallText == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      return new ItemMsgCallBinding((LinearLayout) rootView, tvCallText, tvTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
