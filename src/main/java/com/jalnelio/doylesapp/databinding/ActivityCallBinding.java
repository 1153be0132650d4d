/*
 * Binds activity_call.xml to typed fields for the call screen on a FrameLayout root: two WebRTC
 * SurfaceViewRenderer views for remote and local video, the peer and state texts, the controls row
 * and seven buttons. inflate() inflates unattached, optionally adds the root to the parent and
 * passes it to bind(). bind() resolves the twelve views in a fixed order and throws, naming the
 * first id it can't find. The binding only holds references; it sets up no renderer and no
 * listener.
 */
package com.jalnelio.doylesapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalnelio.doylesapp.R;

import org.webrtc.SurfaceViewRenderer;

/**
 * Binding for {@code activity_call.xml} — the two video views, the peer and state texts, the
 * controls row and the call buttons on a {@link FrameLayout} root.
 */
public final class ActivityCallBinding implements ViewBinding {
  /**
   * Kept private; callers reach it through getRoot(), typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * findChildViewById casts without checking. A remote_video view of another class therefore fails
   * with a ClassCastException at the assignment in bind() rather than coming back null.
   */
  @NonNull
  public final SurfaceViewRenderer remoteVideo;

  @NonNull
  public final SurfaceViewRenderer localVideo;

  @NonNull
  public final TextView tvPeer;

  @NonNull
  public final TextView tvState;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final Button btnMute;

  @NonNull
  public final Button btnSpeaker;

  @NonNull
  public final Button btnCamera;

  @NonNull
  public final Button btnSwitch;

  @NonNull
  public final Button btnDecline;

  @NonNull
  public final Button btnAccept;

  @NonNull
  public final Button btnHangup;

  /**
   * Private: instances come only from bind(), which has already checked that every view is
   * present, so each field is non-null.
   */
  private ActivityCallBinding(@NonNull FrameLayout rootView, @NonNull SurfaceViewRenderer remoteVideo,
      @NonNull SurfaceViewRenderer localVideo, @NonNull TextView tvPeer, @NonNull TextView tvState,
      @NonNull LinearLayout controls, @NonNull Button btnMute, @NonNull Button btnSpeaker,
      @NonNull Button btnCamera, @NonNull Button btnSwitch, @NonNull Button btnDecline,
      @NonNull Button btnAccept, @NonNull Button btnHangup) {
    this.rootView = rootView;
    this.remoteVideo = remoteVideo;
    this.localVideo = localVideo;
    this.tvPeer = tvPeer;
    this.tvState = tvState;
    this.controls = controls;
    this.btnMute = btnMute;
    this.btnSpeaker = btnSpeaker;
    this.btnCamera = btnCamera;
    this.btnSwitch = btnSwitch;
    this.btnDecline = btnDecline;
    this.btnAccept = btnAccept;
    this.btnHangup = btnHangup;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root gets no layout params from a parent at inflate time.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by the addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order from remote_video to btn_hangup. For example, with btn_switch
    // absent the eight earlier lookups succeed and the throw names btn_switch.
    missingId: {
      id = R.id.remote_video;
      SurfaceViewRenderer remoteVideo = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideo == null) {
        break missingId;
      }

      id = R.id.local_video;
      SurfaceViewRenderer localVideo = ViewBindings.findChildViewById(rootView, id);
      if (localVideo == null) {
        break missingId;
      }

      id = R.id.tv_peer;
      TextView tvPeer = ViewBindings.findChildViewById(rootView, id);
      if (tvPeer == null) {
        break missingId;
      }

      id = R.id.tv_state;
      TextView tvState = ViewBindings.findChildViewById(rootView, id);
      if (tvState == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.btn_mute;
      Button btnMute = ViewBindings.findChildViewById(rootView, id);
      if (btnMute == null) {
        break missingId;
      }

      id = R.id.btn_speaker;
      Button btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.btn_camera;
      Button btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btn_switch;
      Button btnSwitch = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitch == null) {
        break missingId;
      }

      id = R.id.btn_decline;
      Button btnDecline = ViewBindings.findChildViewById(rootView, id);
      if (btnDecline == null) {
        break missingId;
      }

      id = R.id.btn_accept;
      Button btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btn_hangup;
      Button btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout.
      return new ActivityCallBinding((FrameLayout) rootView, remoteVideo, localVideo, tvPeer, tvState,
          controls, btnMute, btnSpeaker, btnCamera, btnSwitch, btnDecline, btnAccept, btnHangup);
    }
    // The message carries the full resource name, e.g. com.jalnelio.doylesapp:id/btn_switch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
