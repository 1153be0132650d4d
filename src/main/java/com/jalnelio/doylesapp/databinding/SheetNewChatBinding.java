/*
 * Wraps the new-chat sheet layout. `inflate` builds the views and hands the root to `bind`, which
 * requires the new-group row and the people list to be present. The resulting holder gives direct
 * references to both through its fields, and to the root `LinearLayout` through `getRoot`.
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

public final class SheetNewChatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView newGroupRow;

  @NonNull
  public final LinearLayout peopleList;

  private SheetNewChatBinding(@NonNull LinearLayout rootView, @NonNull TextView newGroupRow,
      @NonNull LinearLayout peopleList) {
    this.rootView = rootView;
    this.newGroupRow = newGroupRow;
    this.peopleList = peopleList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetNewChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetNewChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below so that `bind` always receives the inflated root rather
    // than `parent`; a true `attachToParent` with a null `parent` throws at `addView`.
    View root = inflater.inflate(R.layout.sheet_new_chat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetNewChatBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // `id` is set before each lookup, so a break leaves it naming the missing view;
    // `new_group_row` is checked before `people_list`.
    missingId: {
      id = R.id.new_group_row;
      TextView newGroupRow = ViewBindings.findChildViewById(rootView, id);
      if (newGroupRow == null) {
        break missingId;
      }

      id = R.id.people_list;
      LinearLayout peopleList = ViewBindings.findChildViewById(rootView, id);
      if (peopleList == null) {
        break missingId;
      }

      // A root that is not a `LinearLayout` fails this cast with `ClassCastException`.
      return new SheetNewChatBinding((LinearLayout) rootView, newGroupRow, peopleList);
    }
    // For example, a layout lacking `people_list` produces a message ending in the full resource
    // name, in package:id/people_list form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
