/*
 * Renders a form group as a card holding a title row (invisible spacer, bold centred title,
 * expand/collapse button) above a vertical layout of child fields, and shows or hides that layout
 * when the row or button is clicked. Child items are fetched from the database by the group's spec
 * id on every call. matchesFilter, bindValue, reset and release each build a fresh helper per
 * child through ItemHelperFactory and forward the call to it. Those helpers are given the view
 * tagged "fields_layout" as their container, so createView must have built the card before any of
 * these methods run.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.util.List;

public class CardFieldGroup extends FormField {
    private SettingsStore settingsStore;
    /**
     * Set from settings in createView and read only there; it is null until createView runs.
     */
    private Boolean cardStyleEnabled;

    public CardFieldGroup(Context context, FormController activity, LinearLayout rootView, FormItem form) {
        super(context,activity,rootView,form);
    }

    private View createTitleLayout() {
        Resources resources = context.getResources();
        int padding_left = (resources.getDimensionPixelSize(R.dimen.field_padding_left));
        int padding_right = (resources.getDimensionPixelSize(R.dimen.field_padding_right));
        int padding_top = (resources.getDimensionPixelSize(R.dimen.field_padding_top));
        int padding_bottom = (resources.getDimensionPixelSize(R.dimen.field_padding_bottom));

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);

        // onPickClick compares the clicked view's tag against this same string to treat a click
        // anywhere on the row as an expand toggle, so both must change together.
        form.applyViewTags(titleLayout, "title_layout");

        // invisible placeholder that keeps the title centred against the expand button
        ImageButton backButton = new ImageButton(context);
        // Both buttons share these wrap-content params, so the spacer takes a width like the
        // expand button's and the weighted title stays centred between them.
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        backButton.setLayoutParams(lpb);
        backButton.setPadding(0, 0, 0, 0);
        // The spacer gets a real image so it has a size while INVISIBLE; INVISIBLE, unlike GONE,
        // keeps that space in the row.
        backButton.setImageDrawable(this.activity.getRemoveDrawable());
        backButton.setBackgroundColor(Color.TRANSPARENT);
        backButton.setOnClickListener(this.activity);
        backButton.setVisibility(View.INVISIBLE);
        titleLayout.addView(backButton);


        TextView titleTextView = new TextView(context);
        // Zero width with weight 1 makes the title take all width left over by the two buttons.
        LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );



        // The display value is parsed as HTML, so any markup inside it is rendered too, not shown
        // literally.
        titleTextView.setText(Html.fromHtml("<b>"+form.getDisplayValue()+"</b>"));
        form.applyViewTags(titleTextView, "title");
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setLayoutParams(lpv);
        titleLayout.addView(titleTextView);

        ImageButton expandButton = new ImageButton(context);
        expandButton.setLayoutParams(lpb);
        expandButton.setPadding(0, 0, 0, 0);
        // The starting icon follows the stored expanded flag, matching the fields layout
        // visibility that createView sets from the same flag.
        expandButton.setImageDrawable(form.isExpanded() ? this.activity.getCollapseDrawable()
                        : this.activity.getExpandDrawable());
        expandButton.setBackgroundColor(Color.TRANSPARENT);
        form.applyViewTags(expandButton, "expand_button");
        expandButton.setOnClickListener(this.activity);
        titleLayout.addView(expandButton);

        titleLayout.setOnClickListener(this.activity);

        return titleLayout;
    }

    @Override
    protected boolean matchesFilter(VisibilityState resultState) {
        // Every child is checked, with no early exit once one fails; the group matches only if all
        // children match, and an empty group matches. For example, with three children where the
        // second fails, the result is false.
        List<FormItem> items = FormItem.findItemsByGroupSpec(activity.getDatabase(), this.form.getGroupSpecId());
        LinearLayout container = (LinearLayout) findView().findViewWithTag("fields_layout");
        boolean matches = true;
        for (FormItem item : items) {
            FormField field = ItemHelperFactory.createItemHelper(context, activity, container,
                    item);
            if (!field.matchesFilter(resultState)) {
                matches = false;
            }

        }
        return matches;
    }


    @Override
    public View createView() {
        Resources resources = context.getResources();
        int padding_left = (resources.getDimensionPixelSize(R.dimen.field_padding_left));
        int padding_right = (resources.getDimensionPixelSize(R.dimen.field_padding_right));
        int padding_top = (resources.getDimensionPixelSize(R.dimen.field_padding_top));
        int padding_bottom = (resources.getDimensionPixelSize(R.dimen.field_padding_bottom));

        CardView cardView = new CardView(context);
        cardView.setId(form.getViewId());
        form.applyViewTags(cardView, "group_card");
        cardView.setContentPadding(
                padding_left,
                padding_top,
                padding_right,
                padding_bottom
        );

        LinearLayout innerLayout = new LinearLayout(context);
        form.applyViewTags(innerLayout, "group_layout");
        innerLayout.setOrientation(LinearLayout.VERTICAL);
        View title = createTitleLayout();
        innerLayout.addView(title);


        LinearLayout fieldsLayout = new LinearLayout(context);
        form.applyViewTags(fieldsLayout, "fields_layout");
        fieldsLayout.setOrientation(LinearLayout.VERTICAL);
        // Card style defaults to off; when off, children are separated by dividers drawn by the
        // layout itself.
        settingsStore = SettingsStore.getInstance(context);
        cardStyleEnabled = settingsStore.getBoolean(
                "cardviewStyleForms",
                false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                !cardStyleEnabled) {
            fieldsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            fieldsLayout.setDividerDrawable(this.activity.getDividerDrawable());
        }
        List<FormItem> items = FormItem.findItemsByGroupSpec(this.activity.getDatabase(), this.form.getGroupSpecId());
        for (FormItem item : items) {
            FormField field = ItemHelperFactory.createItemHelper(this.context, this.activity,
                    fieldsLayout, item);
            // The helper was given fieldsLayout as its container, so this places the child's view
            // inside the group.
            field.addToContainer();
            // older platforms have no divider support, so a separator view is added instead
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB &&
                    !cardStyleEnabled) {
                fieldsLayout.addView(this.activity.getRootView());
            }
        }
        // Visibility comes from the stored flag, while onPickClick changes only the views, so a
        // rebuilt card shows the stored state.
        if (form.isExpanded()) {
            fieldsLayout.setVisibility(View.VISIBLE);
        } else {
            fieldsLayout.setVisibility(View.GONE);
        }
        innerLayout.addView(fieldsLayout);
        cardView.addView(innerLayout);

        return cardView;
    }

    @Override
    protected void onPickClick(View v) {
        // The tag is cast to String, so a non-String tag here fails the cast; a null tag just
        // gives false from equalsIgnoreCase.
        boolean groupExpandButtonPressed = ("expand_button".equalsIgnoreCase( (String) v.getTag()) ||
                "title_layout".equalsIgnoreCase( (String) v.getTag())) ;
        if (groupExpandButtonPressed) {
            LinearLayout fieldsLayout = (LinearLayout) findView().findViewWithTag("fields_layout");
            ImageButton expandButton = (ImageButton) findView().findViewWithTag("expand_button");
            // Current visibility decides the direction: a visible layout becomes GONE with the
            // expand icon, a GONE or INVISIBLE one becomes visible with the collapse icon.
            if (fieldsLayout.getVisibility() == View.VISIBLE) {
                fieldsLayout.setVisibility(View.GONE);
                expandButton.setImageDrawable(this.activity.getExpandDrawable());
            } else {
                fieldsLayout.setVisibility(View.VISIBLE);
                expandButton.setImageDrawable(this.activity.getCollapseDrawable());
            }
        } else {
            // Other clicks come from child field views carrying the group-field view id tag; the
            // item is looked up by that id and a new input helper handles the view. Without the
            // tag the click is ignored.
            Integer id = (Integer) v.getTag(R.id.tag_group_field_view_id);
            if (id != null) {
                FormItem item = FormItem.findItemByViewId(activity.getDatabase(), id);
                BaseInputHelper inputHelper = InputHelperFactory.createHelper(this.context,
                        this.activity, item);
                inputHelper.onViewBound(v);
            }
        }
    }

    @Override
    protected void bindValue(DatabaseWrapper db, long id, Integer ordinal) {
        List<FormItem> items = FormItem.findItemsByGroupSpec(
                activity.getDatabase(), this.form.getGroupSpecId());
        LinearLayout container = (LinearLayout) findView().findViewWithTag("fields_layout");
        for (FormItem item : items) {
            FormField field = ItemHelperFactory.createItemHelper(context, activity, container,
                    item);
            // Every child receives the same database, record id and ordinal as the group.
            field.bindValue(db, id, ordinal);
        }

    }

    @Override
    protected void reset() {
        List<FormItem> items = FormItem.findItemsByGroupSpec(activity.getDatabase(), form.getGroupSpecId());
        LinearLayout container = (LinearLayout) findView().findViewWithTag("fields_layout");
        for (FormItem item : items) {
            FormField field = ItemHelperFactory.createItemHelper(context, activity, container, item);
            // Reset is forwarded to each child; the group has no value of its own.
            field.reset();
        }
    }

    @Override
    protected void release() {
        List<FormItem> items = FormItem.findItemsByGroupSpec(activity.getDatabase(), form.getGroupSpecId());
        LinearLayout container = (LinearLayout) findView().findViewWithTag("fields_layout");
        for (FormItem item : items) {
            FormField field = ItemHelperFactory.createItemHelper(context, activity, container, item);
            // Release is forwarded to each child in the same way.
            field.release();
        }
    }
}
