/*
 * Binds the incoming message row: a LinearLayout root with twelve required children covering body
 * text, sender, time, reactions, a quote block, a photo with a play overlay, and an audio bubble
 * with a play button and duration. inflate loads the layout and delegates to bind. bind resolves
 * the children one at a time and either builds the holder or throws, naming the first missing ID.
 * All fields are final and set once in the private constructor, so one binding always refers to
 * one inflated row.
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
 * Binding for {@code item_msg_in.xml} — the incoming message bubble:
 * inline photo + overlaid play / audio chrome, a quote block and a
 * sender name.
 */
public final class ItemMsgInBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Container for the audio controls; btnAudioPlay and tvAudioDur are looked up from the root
   * rather than through this view.
   */
  @NonNull
  public final LinearLayout audioBubble;

  @NonNull
  public final ImageButton btnAudioPlay;

  @NonNull
  public final ImageView ivPhoto;

  @NonNull
  public final ImageView ivPlay;

  /**
   * The quote container; quoteBody and quoteSender are bound as separate fields, found by
   * searching from the root.
   */
  @NonNull
  public final LinearLayout quote;

  @NonNull
  public final TextView quoteBody;

  @NonNull
  public final TextView quoteSender;

  @NonNull
  public final TextView tvAudioDur;

  @NonNull
  public final TextView tvBody;

  @NonNull
  public final TextView tvReactions;

  @NonNull
  public final TextView tvSender;

  @NonNull
  public final TextView tvTime;

  /**
   * Parameter order must match the argument list in bind. Several parameters share a type, so a
   * swap would compile but wire views to the wrong fields.
   */
  private ItemMsgInBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout audioBubble,
      @NonNull ImageButton btnAudioPlay, @NonNull ImageView ivPhoto, @NonNull ImageView ivPlay,
      @NonNull LinearLayout quote, @NonNull TextView quoteBody, @NonNull TextView quoteSender,
      @NonNull TextView tvAudioDur, @NonNull TextView tvBody, @NonNull TextView tvReactions,
      @NonNull TextView tvSender, @NonNull TextView tvTime) {
    this.rootView = rootView;
    this.audioBubble = audioBubble;
    this.btnAudioPlay = btnAudioPlay;
    this.ivPhoto = ivPhoto;
    this.ivPlay = ivPlay;
    this.quote = quote;
    this.quoteBody = quoteBody;
    this.quoteSender = quoteSender;
    this.tvAudioDur = tvAudioDur;
    this.tvBody = tvBody;
    this.tvReactions = tvReactions;
    this.tvSender = tvSender;
    this.tvTime = tvTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMsgInBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMsgInBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the inflated layout root rather than
    // parent; bind depends on receiving that root.
    View root = inflater.inflate(R.layout.item_msg_in, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMsgInBinding bind(@NonNull View rootView) {
    int id;
    // Each of the twelve lookups sets id first. A null result breaks out with id pointing at that
    // view and skips the later lookups, so a layout missing both quote_body and tv_time reports
    // quote_body.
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

      id = R.id.tv_sender;
      TextView tvSender = ViewBindings.findChildViewById(rootView, id);
      if (tvSender == null) {
        break missingId;
      }

      id = R.id.tv_time;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the cast requires the inflated root to be
      // a LinearLayout.
      return new ItemMsgInBinding((LinearLayout) rootView, audioBubble, btnAudioPlay, ivPhoto,
          ivPlay, quote, quoteBody, quoteSender, tvAudioDur, tvBody, tvReactions, tvSender, tvTime
      );
    }
    // The NullPointerException carries the resource name of the first absent view, so the message
    // shows which ID the layout file lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
