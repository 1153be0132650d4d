/*
 * Binds the outgoing message row in the same pattern as the incoming one: a LinearLayout root and
 * twelve required children, here with an ivStatus image and no sender name. inflate loads the row
 * layout, optionally adds it to a container, and passes the root to bind. bind resolves each child
 * in a fixed sequence and either constructs the holder or throws. Because every field is final and
 * assigned only in the private constructor, a binding cannot be rebound to another view.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnelio.doylesapp.R;

/**
 * Binding for {@code item_msg_out.xml} — the outgoing message bubble.
 * Same shape as the in variant minus the sender name, plus a status
 * {@link ImageView}.
 */
public final class ItemMsgOutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout audioBubble;

  @NonNull
  public final ImageButton btnAudioPlay;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final ImageView ivPlay;

  /**
   * bind checks this view between iv_play and quote, so its absence is reported before any quote
   * view.
   */
  @NonNull
  public final ImageView ivStatus;

  @NonNull
  public final LinearLayout quote;

  @NonNull
  public final TextView quoteBody;

  /**
   * Belongs to the quote block but is resolved from the root, not from quote.
   */
  @NonNull
  public final TextView quoteSender;

  @NonNull
  public final TextView tvAudioDur;

  @NonNull
  public final TextView tvBody;

  @NonNull
  public final TextView tvReactions;

  @NonNull
  public final TextView tvTime;

  /**
   * Argument order in bind must follow this signature exactly. ivPlay and ivStatus are adjacent
   * ImageView parameters, as are the trailing TextViews, so the compiler would not catch a swap.
   */
  private ItemMsgOutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout audioBubble,
      @NonNull ImageButton btnAudioPlay, @NonNull ImageView ivPhoto, @NonNull ImageView ivPlay,
      @NonNull ImageView ivStatus, @NonNull LinearLayout quote, @NonNull TextView quoteBody,
      @NonNull TextView quoteSender, @NonNull TextView tvAudioDur, @NonNull TextView tvBody,
      @NonNull TextView tvReactions, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.audioBubble = audioBubble;
    this.btnAudioPlay = btnAudioPlay;
    this.ivPhoto = ivPhoto;
    this.ivPlay = ivPlay;
    this.ivStatus = ivStatus;
    this.quote = quote;
    this.quoteBody = quoteBody;
    this.quoteSender = quoteSender;
    this.tvAudioDur = tvAudioDur;
    this.tvBody = tvBody;
    this.tvReactions = tvReactions;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgOutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the row's layout_* attributes are not applied, since there is no
    // container to generate layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgOutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_msg_out, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgOutBinding bind(@NonNull View rootView) {
    int id;
    // A labeled block replaces twelve nested ifs: any null lookup breaks to the throw below with
    // id still holding the ID just searched. For example, a missing R.id.tv_reactions skips the
    // tv_time lookup and reports tv_reactions.
    missingId: {
      id = R.id.audio_bubble;
      LinearLayout audioBubble = ViewBindings.findChildViewById(rootView, id);
      if (audioBubble == null) {
        break missingId;
      }

      id = R.id.btn_audio_play;
      ImageButton btnAudioPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioPlay == null) {
        break missingId;
      }

      id = R.id.iv_photo;
      ImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.iv_play;
      ImageView ivPlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPlay == null) {
        break missingId;
      }

      id = R.id.iv_status;
      ImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivStatus == null) {
        break missingId;
      }

      id = R.id.quote;
      LinearLayout quote = ViewBindings.findChildViewById(rootView, id);
      if (quote == null) {
        break missingId;
      }

      id = R.id.quote_body;
      TextView quoteBody = ViewBindings.findChildViewById(rootView, id);
      if (quoteBody == null) {
        break missingId;
      }

      id = R.id.quote_sender;
      TextView quoteSender = ViewBindings.findChildViewById(rootView, id);
      if (quoteSender == null) {
        break missingId;
      }

      id = R.id.tv_audio_dur;
      TextView tvAudioDur = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioDur == null) {
        break missingId;
      }

      id = R.id.tv_body;
      TextView tvBody = ViewBindings.findChildViewById(rootView, id);
      if (tvBody == null) {
        break missingId;
      }

      id = R.id.tv_reactions;
      TextView tvReactions = ViewBindings.findChildViewById(rootView, id);
      if (tvReactions == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Runs only after all twelve lookups returned non-null views; the cast throws
      // ClassCastException if the root is not a LinearLayout.
      return new ItemMsgOutBinding((LinearLayout) rootView, audioBubble, btnAudioPlay, ivPhoto,
          ivPlay, ivStatus, quote, quoteBody, quoteSender, tvAudioDur, tvBody, tvReactions, tvTime
      );
    }
    // getResourceName yields the full resource name of the missing ID for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
