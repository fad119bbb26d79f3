/*
 * Adapter giving one row per account item: the display name with a user icon when a name is set,
 * and bold text with a status icon for the account whose database path matches the active one
 * stored in preferences.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.dorsanex.siemens.R;

import java.util.ArrayList;
import java.util.List;

public class UserAccountAdapter extends ArrayAdapter<MultiUserLoginActivity.AccountItem> {
    private List<MultiUserLoginActivity.AccountItem> users;
    private final Context context;
    private SharedPreferences preferences;

    public UserAccountAdapter(Context context, ArrayList<MultiUserLoginActivity.AccountItem> users) {
        super(context, 0, users);
        this.context = context;
        this.users = users;
        // The "myPreferences" file holds the activeDB value read in getView.
        preferences = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated on every call, with a null root, so nothing is attached to the
        // parent.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get rowView from inflater
        View rowView = inflater.inflate(R.layout.activity_multi_user_login, null, true);

        // Get the name, icon and active marker views from the rowView
        TextView team = (TextView) rowView.findViewById(R.id.textViewTeam);
        ImageView display = (ImageView) rowView.findViewById(R.id.imageView);
        ImageView activeUser =(ImageView) rowView.findViewById(R.id.activeUser);

        // Name text and icon are set only for a non-empty display name; otherwise the layout's own
        // defaults show.
        if(!TextUtils.isEmpty(users.get(position).getDisplayName())){
            team.setText(users.get(position).getDisplayName());
            display.setImageResource(R.drawable.ic_user_icon);
        }

        // The row counts as active when activeDB is non-empty, appears anywhere in the account's
        // database path (a substring check), and the employee id is positive. Example: activeDB
        // "user_5" marks an account with path ".../user_5.db" and employee id 3.
        if(preferences!=null && !TextUtils.isEmpty(preferences.getString("activeDB",""))
                && users.get(position).getDbPath().contains(preferences.getString("activeDB",""))
                && users.get(position).getEmployeeId() > 0) {
            team.setTypeface(team.getTypeface(), Typeface.BOLD);
            activeUser.setImageResource(R.drawable.ic_status_sent);
        }

        return rowView;
    }
}
