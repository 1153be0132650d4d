/*
 * Binds activity_chat.xml to typed fields for the chat screen on a LinearLayout root: the attach,
 * reply-cancel and send buttons, the message input, the RecyclerView, the reply bar with its text,
 * and the toolbar. inflate() inflates without attaching, optionally adds the root to the parent,
 * and then bind() resolves the eight views in a fixed order and throws on the first missing one.
 * Nothing here fills the list or sets listeners; the binding only holds the references.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code activity_chat.xml} — the chat screen: toolbar, the
 * message list, the reply bar and the composer.
 */
public final class ActivityChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnAttach;

  @NonNull
  public final ImageButton btnReplyCancel;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final EditText etMessage;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final LinearLayout replyBar;

  @NonNull
  public final TextView replyText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private; bind() is the only caller, and only after each view has been found.
   */
  private ActivityChatBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnAttach,
      @NonNull ImageButton btnReplyCancel,
      @NonNull ImageButton btnSend, @NonNull EditText etMessage, @NonNull RecyclerView recycler,
      @NonNull LinearLayout replyBar, @NonNull TextView replyText,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnAttach = btnAttach;
    this.btnReplyCancel = btnReplyCancel;
    this.btnSend = btnSend;
    this.etMessage = etMessage;
    this.recycler = recycler;
    this.replyBar = replyBar;
    this.replyText = replyText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, lends layout params; the root is added to it only by the addView below,
    // which needs it non-null.
    View root = inflater.inflate(R.layout.activity_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChatBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go in alphabetical field order, ending with the toolbar. For example, a layout
    // without reply_text passes six lookups and fails on the seventh, which names reply_text.
    missingId: {
      id = R.id.btn_attach;
      ImageButton btnAttach = ViewBindings.findChildViewById(rootView, id);
      if (btnAttach == null) {
        break missingId;
      }

      id = R.id.btn_reply_cancel;
      ImageButton btnReplyCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnReplyCancel == null) {
        break missingId;
      }

      id = R.id.btn_send;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.et_message;
      EditText etMessage = ViewBindings.findChildViewById(rootView, id);
      if (etMessage == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.reply_bar;
      LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      id = R.id.reply_text;
      TextView replyText = ViewBindings.findChildViewById(rootView, id);
      if (replyText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ActivityChatBinding((LinearLayout) rootView, btnAttach, btnReplyCancel, btnSend, etMessage,
          recycler, replyBar, replyText, toolbar);
    }
    // For example, com.jalnelio.doylesapp:id/reply_text when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
