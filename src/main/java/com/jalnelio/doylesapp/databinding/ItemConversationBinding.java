/*
 * Binds one conversation row, a LinearLayout holding two ImageViews and six TextViews, to final
 * fields so per-row code can reach them without repeated findViewById calls. inflate builds
 * item_conversation and delegates to bind, which checks the eight ids in alphabetical order of
 * their names. On the first missing id, bind throws a NullPointerException that names it. The
 * avatar has both an image view and a text view, iv_avatar and tv_avatar, and bind requires both
 * to be present.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code item_conversation.xml}: one conversation row with avatar, name, date,
 * delivery state, snippet and unread badge.
 */
public final class ItemConversationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final ImageView ivState;

  @NonNull
  public final TextView tvAvatar;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSnippet;

  @NonNull
  public final TextView tvTicks;

  @NonNull
  public final TextView tvUnread;

  /**
   * Private, so the only instances come from bind once all eight lookups have found their views.
   */
  private ItemConversationBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivAvatar,
      @NonNull ImageView ivState, @NonNull TextView tvAvatar, @NonNull TextView tvDate,
      @NonNull TextView tvName, @NonNull TextView tvSnippet, @NonNull TextView tvTicks,
      @NonNull TextView tvUnread) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.ivState = ivState;
    this.tvAvatar = tvAvatar;
    this.tvDate = tvDate;
    this.tvName = tvName;
    this.tvSnippet = tvSnippet;
    this.tvTicks = tvTicks;
    this.tvUnread = tvUnread;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the row's LinearLayout itself; this is the view to hand to a list as the row.
    return rootView;
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the row's root gets no layout params from its XML, so its layout_width and
    // layout_height are not applied at inflation time.
    return inflate(inflater, null, false);
  }

  /**
   * Passing the list as parent with attachToParent false gives the row layout params built from
   * that parent while leaving attachment to the caller; true adds it to the parent immediately.
   */
  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so attachToParent true with a null parent throws.
    View root = inflater.inflate(R.layout.item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationBinding bind(@NonNull View rootView) {
    // Left unassigned here; each check in the block sets it before its lookup, so the throw below
    // always has the id that failed.
    int id;
    // id is set before each lookup, so after a break it names the view that was absent.
    missingId: {
      id = R.id.iv_avatar;
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      // iv_state and tv_ticks are separate required views, so the row needs both an image view and
      // a text view under these ids.
      id = R.id.iv_state;
      ImageView ivState = ViewBindings.findChildViewById(rootView, id);
      if (ivState == null) {
        break missingId;
      }

      id = R.id.tv_avatar;
      TextView tvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (tvAvatar == null) {
        break missingId;
      }

      id = R.id.tv_date;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tv_name;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The TextView type comes from this assignment's implicit cast, so another view class with
      // the tv_snippet id throws ClassCastException rather than the missing-view message.
      id = R.id.tv_snippet;
      TextView tvSnippet = ViewBindings.findChildViewById(rootView, id);
      if (tvSnippet == null) {
        break missingId;
      }

      id = R.id.tv_ticks;
      TextView tvTicks = ViewBindings.findChildViewById(rootView, id);
      if (tvTicks == null) {
        break missingId;
      }

      id = R.id.tv_unread;
      TextView tvUnread = ViewBindings.findChildViewById(rootView, id);
      if (tvUnread == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new ItemConversationBinding((LinearLayout) rootView, ivAvatar, ivState, tvAvatar,
          tvDate, tvName, tvSnippet, tvTicks, tvUnread);
    }
    // For example, if tv_date and tv_unread are both missing, iv_avatar, iv_state and tv_avatar
    // are found, the check on tv_date breaks out, and the message names tv_date only.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
