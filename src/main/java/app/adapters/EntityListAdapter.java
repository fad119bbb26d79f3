/*
 * Shows one list row per entity and turns taps into navigation or into opening a form for that
 * entity. bindView reads column 0 as the entity id and column 1 as its title, and stores the id in
 * two view tags that the click listeners read back. The adapter's mode decides the behaviour: a
 * row tap in "view" mode opens EntityActivity, and in any other mode it returns the id as the
 * hosting activity's result. The button opens EntityActivity in "pick" mode and calls
 * showFormChooser otherwise. showFormChooser then uses three AppUtils flags and employee
 * permission lookups to decide whether AdvancedFormActivity starts or a toast explains why it did
 * not.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import in.dorsanex.effortplus.AdvancedFormActivity;
import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.EntityActivity;
import in.dorsanex.effortplus.model.FormSpec;
import in.dorsanex.effortplus.dao.EntityDao;
import in.dorsanex.effortplus.dao.FormSpecDao;
import in.dorsanex.effortplus.dao.FormSubmissionDependencyDao;
import in.dorsanex.effortplus.dao.FormSubmissionInstanceConfigDao;
import in.dorsanex.effortplus.dao.FormSubmissionStatusDao;
import in.dorsanex.effortplus.dao.SettingsStore;
import in.dorsanex.siemens.R;

import java.util.List;

public class EntityListAdapter extends CursorRecyclerAdapter<EntityListAdapter.EntityItemHolder>{

    /**
     * Kept so the click and dialog listeners can start activities, show toasts, and finish the
     * host when it is an Activity.
     */
    private Context context;
    /**
     * The DAO and settings singletons are fetched once in the constructor with the application
     * context and reused by every showFormChooser call.
     */
    private EntityDao entityStore ;
    private FormSpecDao formSpecStore;
    private SettingsStore settingsStore;
    private FormSubmissionInstanceConfigDao formInstanceStore;
    private FormSubmissionDependencyDao uniqueFormStore;
    private FormSubmissionStatusDao permissionStore;
    public EntityItemListener itemClickListener;
    /**
     * Compared ignoring case against "view" and "pick"; any other value takes the non-"view"
     * branch of the row tap and the non-"pick" branch of the button.
     */
    private String mode;

    public EntityListAdapter(Context context, Cursor cursor, String mode) {
        super(context, cursor);
        // Runs before bindView, so AppUtils is initialised before any click calls
        // AppUtils.logEvent.
        AppUtils.init(context);

        this.context = context;
        this.mode = mode;

        entityStore = EntityDao.getInstance(this.context.getApplicationContext());
        formSpecStore = FormSpecDao.getInstance(this.context.getApplicationContext());
        settingsStore = SettingsStore.getInstance(this.context.getApplicationContext());
        formInstanceStore = FormSubmissionInstanceConfigDao.getInstance(this.context.getApplicationContext());
        uniqueFormStore = FormSubmissionDependencyDao.getInstance(this.context.getApplicationContext());
        permissionStore = FormSubmissionStatusDao.getInstance(this.context.getApplicationContext());

    }



    @Override
    public void bindView(final EntityItemHolder holder, Cursor cursor) {
        // A one-element array, so the anonymous listeners below capture the same id string that
        // the button tag holds.
        final String[] id = {cursor.getString(0)} ;
        // The same column 0 read as a long; this copy goes in the keyed tag that the non-"view"
        // row tap reads back.
        final long entiryid = cursor.getLong(0);
        holder.itemLayout.setTag(R.id.entiy_item_id, entiryid);
        holder.titleView.setText(cursor.getString(1));
        holder.viewButton.setTag(id[0]);
        // The plain tag holds the id as text, and the "view" branch parses it back with
        // Long.parseLong.
        holder.itemLayout.setTag(id[0]);
        // The mode is fixed for the adapter's life, so every recycled row gets the same icon,
        // either swapped here or left as inflated.
        if(mode.equalsIgnoreCase("view")) {
            holder.viewButton.setImageDrawable(context.getResources().getDrawable(R.drawable.add_icon));
        }
        // Replaces the listener set in the holder constructor; the call below keeps the holder's
        // forwarding.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runs before navigation, so an external listener sees the tap even when the
                // activity then finishes.
                holder.onClick(v);
                AppUtils.logEvent("actionClick", "entityView", "From entities", getClass().getSimpleName());
                if(mode.equalsIgnoreCase("view")) {
                    Intent intent = new Intent(context, EntityActivity.class);
                    Long localEntityId = Long.parseLong(v.getTag().toString());
                    intent.putExtra("_id", localEntityId);
                    context.startActivity(intent);
                } else {
                    // Reads the keyed long tag rather than the text tag, because it is returned as
                    // a long extra.
                    Long localEntityId = (Long)v.getTag(R.id.entiy_item_id);
                    // An id of 0 is ignored: nothing is returned and the activity stays open.
                    if(localEntityId != 0) {
                        Intent intent = new Intent();
                        intent.putExtra("localEntityId", localEntityId);
                        // The result and finish only happen when the adapter was built with an
                        // Activity context; otherwise the tap only reaches itemClickListener.
                        if (context instanceof Activity) {
                            ((Activity) context).setResult(Activity.RESULT_OK, intent);
                            ((Activity) context).finish();
                        }
                    }
                }
            }

        });
        holder.viewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only "pick" mode opens the entity; every other mode, including "view", offers
                // forms for it.
                if (mode.equalsIgnoreCase("pick")) {
                    AppUtils.logEvent("actionClick", "entityView", "From entities", getClass().getSimpleName());
                    Intent intent = new Intent(context, EntityActivity.class);
                    intent.setAction("view");
                    Long localEntityId = Long.parseLong(v.getTag().toString());
                    intent.putExtra("_id", localEntityId);
                    context.startActivity(intent);
                } else {
                    // The type id passed on is the form spec id stored for this entity, which
                    // showFormChooser uses to list the forms linked to that type.
                    showFormChooser(Long.valueOf(id[0]), entityStore.getFormSpecIdForEntity(Long.valueOf(id[0])));
                }

            }

        });
    }

    @Override
    public EntityItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_entity, parent, false);
        return new EntityItemHolder(itemView);
    }



    public void showFormChooser(final Long entityId,final Long typeId) {

        // Lists the form specs attached to this entity type; their order is the order of the
        // dialog items.
        final List<FormSpec> forms = formSpecStore.getFormSpecsWithTypeExtra(context.getApplicationContext(), typeId);

        // With no forms there is nothing to open, so a toast is shown and the method ends early.
        if (forms.isEmpty()) {
            Toast.makeText(context, "no form spec form this entity", Toast.LENGTH_SHORT).show();
            return;
        }

        // Titles are built at the same indexes as forms, so a dialog index maps straight back to
        // forms.get(which).
        String[] formSpecTitle = new String[forms.size()];
        for (int i = 0; i < forms.size(); i++) {
            formSpecTitle[i] = forms.get(i).getTitle();
        }

        // A single form skips the dialog and runs the same decision chain that the dialog runs for
        // the chosen item.
        if (forms != null && forms.size() == 1) {
            final long formSpecId = forms.get(0).getFormSpecId();
            // Forms can only be opened from entities on the modern form engine; otherwise a toast
            // is shown.
            if (settingsStore.isModernFormEngine()) {
                // Each flag is looked up by the form spec's unique id; formStatus marks a required
                // close form.
                boolean formStatus = AppUtils.isCloseFormRequired(formInstanceStore,formSpecStore.getUniqueId(formSpecId));
                boolean fillFormRequired = AppUtils.isFillFormRequired(formInstanceStore,formSpecStore.getUniqueId(formSpecId));
                boolean onlineFormRequired = AppUtils.isOnlineFormRequired(uniqueFormStore,formSpecStore.getUniqueId(formSpecId));

                // With no requirement flag set, the form opens at once.
                if(!formStatus && !onlineFormRequired && !fillFormRequired) {
                    Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, formSpecId, entityId, typeId);
                    context.startActivity(intent);
                } else if( formStatus && permissionStore.isActiveForEmployee(formInstanceStore.getIdByInstanceUniqueId(formSpecStore.getUniqueId(formSpecId)),settingsStore.getEmployeeId())) {
                    // When the status is active for this employee and the form is not self-check,
                    // it opens; a self-check form shows its stored failure message instead, or a
                    // default text.
                    if (formInstanceStore.isSelfCheck(formSpecStore.getUniqueId(formSpecId)) == false) {
                        Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, formSpecId, entityId, typeId);
                        context.startActivity(intent);
                    } else {
                        String message = formInstanceStore.getFailureMessage(formInstanceStore.getIdByInstanceUniqueId(formSpecStore.getUniqueId(formSpecId)));
                        if(message != null ) {
                            Toast.makeText(context, ""+message.trim(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();

                        }
                    }
                } else if(formStatus && !permissionStore.isActiveForEmployee(formInstanceStore.getIdByInstanceUniqueId(formSpecStore.getUniqueId(formSpecId)),settingsStore.getEmployeeId())) {
                    Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, formSpecId, entityId, typeId);
                    context.startActivity(intent);
                } else if(fillFormRequired && permissionStore.isActiveForEmployee(formInstanceStore.getIdByInstanceUniqueId(formInstanceStore.getInstanceUniqueId(formSpecStore.getUniqueId(formSpecId))),settingsStore.getEmployeeId())) {
                    Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, formSpecId, entityId, typeId);
                    context.startActivity(intent);
                } else if(fillFormRequired && ! permissionStore.isActiveForEmployee(formInstanceStore.getIdByInstanceUniqueId(formInstanceStore.getInstanceUniqueId(formSpecStore.getUniqueId(formSpecId))),settingsStore.getEmployeeId())) {
                    // The failure message is looked up through the close-form unique id, not
                    // through the instance id chain used just above.
                    String message = formInstanceStore.getFailureMessage(formInstanceStore.getIdByCloseFormUniqueId(formSpecStore.getUniqueId(formSpecId)));
                    if (message != null) {
                        Toast.makeText(context, "" + message.trim(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                    }
                } else if(onlineFormRequired && permissionStore.isActiveForEmployee(uniqueFormStore.findConfigIdByReferenceFormId(formSpecStore.getUniqueId(formSpecId)),settingsStore.getEmployeeId())) {
                    Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, formSpecId, entityId, typeId);
                    context.startActivity(intent);
                } else if(onlineFormRequired && ! permissionStore.isActiveForEmployee(uniqueFormStore.findConfigIdByReferenceFormId(formSpecStore.getUniqueId(formSpecId)),settingsStore.getEmployeeId())) {
                    // A null message falls back to a fixed text; a non-null one is trimmed before
                    // it is shown.
                    String message = formInstanceStore.getFailureMessage(uniqueFormStore.findConfigIdByReferenceFormId(formSpecStore.getUniqueId(formSpecId)));
                    if (message != null)
                        Toast.makeText(context, "" + message.trim(), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                }


            } else {
                Toast.makeText(context, "Adding form from entities is not supported in old forms engine", Toast.LENGTH_SHORT).show();
            }
        } else if (forms.size() > 1) {
            // Used only for two or more forms; the listener closes over forms, entityId and
            // typeId, which are final for that reason.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setItems(formSpecTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is dismissed before any activity starts or any toast shows.
                    dialog.dismiss();
                    // Repeats the single-form chain step for step, with forms.get(which) in place
                    // of forms.get(0).
                    if (settingsStore.isModernFormEngine()) {
                        boolean formStatus = AppUtils.isCloseFormRequired(formInstanceStore,formSpecStore.getUniqueId(forms.get(which).getFormSpecId()));
                        boolean fillFormRequired = AppUtils.isFillFormRequired(formInstanceStore,formSpecStore.getUniqueId(forms.get(which).getFormSpecId()));
                        boolean onlineFormRequired = AppUtils.isOnlineFormRequired(uniqueFormStore,formSpecStore.getUniqueId(forms.get(which).getFormSpecId()));

                        if(!formStatus && !onlineFormRequired && !fillFormRequired) {
                            Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, forms.get(which).getFormSpecId(), entityId, typeId);
                            context.startActivity(intent);
                        } else if( formStatus && permissionStore.isActiveForEmployee(formInstanceStore.getIdByInstanceUniqueId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId())),settingsStore.getEmployeeId())) {
                            if (formInstanceStore.isSelfCheck(formSpecStore.getUniqueId(forms.get(which).getFormSpecId())) == false) {
                                Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, forms.get(which).getFormSpecId(), entityId, typeId);
                                context.startActivity(intent);
                            } else {
                                String message = formInstanceStore.getFailureMessage(formInstanceStore.getIdByInstanceUniqueId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId())));
                                if(message != null ) {
                                    Toast.makeText(context, ""+message.trim(), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Please Close Form Unique Instance Form", Toast.LENGTH_SHORT).show();

                                }
                            }
                        } else if(formStatus && !permissionStore.isActiveForEmployee(formInstanceStore.getIdByInstanceUniqueId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId())),settingsStore.getEmployeeId())) {
                            Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, forms.get(which).getFormSpecId(), entityId, typeId);
                            context.startActivity(intent);
                        } else if(fillFormRequired && permissionStore.isActiveForEmployee(formInstanceStore.getIdByInstanceUniqueId(formInstanceStore.getInstanceUniqueId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId()))),settingsStore.getEmployeeId())) {
                            Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, forms.get(which).getFormSpecId(), entityId, typeId);
                            context.startActivity(intent);
                        } else if(fillFormRequired && ! permissionStore.isActiveForEmployee(formInstanceStore.getIdByInstanceUniqueId(formInstanceStore.getInstanceUniqueId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId()))),settingsStore.getEmployeeId())) {
                            String message = formInstanceStore.getFailureMessage(formInstanceStore.getIdByCloseFormUniqueId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId())));
                            if (message != null) {
                                Toast.makeText(context, "" + message.trim(), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                            }
                        } else if(onlineFormRequired && permissionStore.isActiveForEmployee(uniqueFormStore.findConfigIdByReferenceFormId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId())),settingsStore.getEmployeeId())) {
                            Intent intent = AdvancedFormActivity.buildFillFromEntitiesIntent(context, forms.get(which).getFormSpecId(), entityId, typeId);
                            context.startActivity(intent);
                        } else if(onlineFormRequired && ! permissionStore.isActiveForEmployee(uniqueFormStore.findConfigIdByReferenceFormId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId())),settingsStore.getEmployeeId())) {
                            String message = formInstanceStore.getFailureMessage(uniqueFormStore.findConfigIdByReferenceFormId(formSpecStore.getUniqueId(forms.get(which).getFormSpecId())));
                            if (message != null)
                                Toast.makeText(context, "" + message.trim(), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, "Please Fill Form Unique Instance Form", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(context, "Adding form from entities is not supported in old forms engine", Toast.LENGTH_SHORT).show();
                    }


                }
            });
            // Shows the dialog without waiting; the choice is handled later in the item listener.
            dialog.show();
        }
    }


    /**
     * Holder for one entity row. The bindView listeners replace the click listener set here on
     * itemLayout and forward each tap to this holder's onClick, so itemClickListener is still reached.
     */
    public class EntityItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The row container that owns the tap; bindView sets its id tags.
         */
        private final LinearLayout itemLayout;
        public TextView titleView;
        public ImageButton viewButton;
        public EntityItemHolder(View itemView) {
            super(itemView);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.entityItem);
            titleView = (TextView) itemView.findViewById(R.id.titleTextView);
            viewButton = (ImageButton) itemView.findViewById(R.id.viewButton);
            // Default listener; bindView replaces it and forwards taps back through onClick.
            itemLayout.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // A null listener is allowed and simply skips the callback.
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout update is
                // pending, so listeners should check for it.
                itemClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
    /**
     * May be set or replaced at any time; the holders read the field on each tap.
     */
    public void setItemClickListener(EntityItemListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    /**
     * Receives the tapped view and its adapter position.
     */
    public interface EntityItemListener {
        void onItemClick(View view, int position);
    }

}
