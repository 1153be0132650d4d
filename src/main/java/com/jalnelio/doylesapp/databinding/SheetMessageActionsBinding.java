/*
 * Exposes the message-actions sheet's views as typed fields. Each `inflate` overload inflates the
 * layout and passes its root to `bind`. `bind` looks up every required child by ID and either
 * builds the holder or throws, naming the first ID it could not find. Callers then read the five
 * action rows, the reaction row and the receipt views through the public final fields, and read
 * the top-level `LinearLayout` through `getRoot`.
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
 * Instances come only from `bind`, so every field is non-null once an instance exists.
 */
public final class SheetMessageActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionCopy;

  @NonNull
  public final TextView actionDelete;

  @NonNull
  public final TextView actionEdit;

  @NonNull
  public final TextView actionForward;

  @NonNull
  public final TextView actionReply;

  @NonNull
  public final LinearLayout reactionRow;

  @NonNull
  public final View receiptDivider;

  @NonNull
  public final TextView receiptInfo;

  private SheetMessageActionsBinding(@NonNull LinearLayout rootView, @NonNull TextView actionCopy,
      @NonNull TextView actionDelete, @NonNull TextView actionEdit, @NonNull TextView actionForward,
      @NonNull TextView actionReply, @NonNull LinearLayout reactionRow,
      @NonNull View receiptDivider, @NonNull TextView receiptInfo) {
    this.rootView = rootView;
    this.actionCopy = actionCopy;
    this.actionDelete = actionDelete;
    this.actionEdit = actionEdit;
    this.actionForward = actionForward;
    this.actionReply = actionReply;
    this.reactionRow = reactionRow;
    this.receiptDivider = receiptDivider;
    this.receiptInfo = receiptInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetMessageActionsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout's root parameters are not resolved against any container, and
    // the view stays detached until the caller adds `getRoot()` somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetMessageActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false so the inflater returns the layout's own root; with true it
    // would return `parent`, and `bind` would then search the wrong view.
    View root = inflater.inflate(R.layout.sheet_message_actions, parent, false);
    if (attachToParent) {
      // If `attachToParent` is true while `parent` is null, this line throws
      // `NullPointerException`.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetMessageActionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its ID in `id` before searching, so a break leaves `id` naming the first
    // missing view; views are checked in declaration order, from copy through receipt info.
    missingId: {
      id = R.id.action_copy;
      TextView actionCopy = ViewBindings.findChildViewById(rootView, id);
      if (actionCopy == null) {
        break missingId;
      }

      id = R.id.action_delete;
      TextView actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.action_edit;
      TextView actionEdit = ViewBindings.findChildViewById(rootView, id);
      if (actionEdit == null) {
        break missingId;
      }

      id = R.id.action_forward;
      TextView actionForward = ViewBindings.findChildViewById(rootView, id);
      if (actionForward == null) {
        break missingId;
      }

      id = R.id.action_reply;
      TextView actionReply = ViewBindings.findChildViewById(rootView, id);
      if (actionReply == null) {
        break missingId;
      }

      id = R.id.reaction_row;
      LinearLayout reactionRow = ViewBindings.findChildViewById(rootView, id);
      if (reactionRow == null) {
        break missingId;
      }

      id = R.id.receipt_divider;
      View receiptDivider = ViewBindings.findChildViewById(rootView, id);
      if (receiptDivider == null) {
        break missingId;
      }

      id = R.id.receipt_info;
      TextView receiptInfo = ViewBindings.findChildViewById(rootView, id);
      if (receiptInfo == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a `LinearLayout`; any other root type fails
      // with `ClassCastException`.
      return new SheetMessageActionsBinding((LinearLayout) rootView, actionCopy, actionDelete,
          actionEdit, actionForward, actionReply, reactionRow, receiptDivider, receiptInfo);
    }
    // For example, if `action_edit` is absent, `id` still holds `R.id.action_edit`, and the
    // message ends with its full resource name in package:id/action_edit form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
