/*
 * Binds the rows of a cursor of tools into drawer cards in a RecyclerView, reading each field by a
 * fixed column index. Each tool icon is loaded as an SVG first, then as a bitmap, and falls back
 * to a default drawable. The status icon comes from the row's status column. For ids added through
 * addSelection, it comes instead from a tool-history lookup keyed by the owner and the row's
 * section. A section header shows only where column 4 differs from the previous row, which is
 * found by stepping the cursor back and then restoring it. Card clicks go to the listener set
 * through setOnToolClickListener.
 */
package app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGImageView;

import in.dorsanex.effortplus.AppUtils;
import in.dorsanex.effortplus.BaseActivity;
import in.dorsanex.effortplus.dao.FormRepository;
import in.dorsanex.effortplus.dao.MobileAppToolDao;
import in.dorsanex.effortplus.dao.ToolHistoryDao;
import in.dorsanex.effortplus.dao.ToolRequestParamDao;
import in.dorsanex.effortplus.dao.WorkStatusHistoryDao;
import in.dorsanex.siemens.R;

import java.util.HashSet;
import java.util.Set;

public class ToolsDrawerAdapter extends CursorRecyclerAdapter<ToolsDrawerAdapter.ToolViewHolder> {
	/**
	 * The click handler built in bindView calls this without a null check, so it must be set
	 * before any card can be clicked.
	 */
	private OnCheckChangeListener listener;
	/**
	 * Holds the entity ids whose status is read from the tool history instead of the cursor. It is
	 * a HashSet, so adding the same id twice has no effect.
	 */
	private Set<Long> selectedIds;
    private Context context;
	/**
	 * Passed with each selected row's section id to ToolHistoryDao.getProcessTool.
	 */
	private Long ownerId;
    public ToolsDrawerAdapter(Context context, Cursor cursor,Long entityId,Long ownerId) {
		super(context, cursor);
        this.ownerId = ownerId;
        this.context= context;
        // The returned instances are not kept; these calls only set up each DAO and the form
        // repository with the application context.
        MobileAppToolDao.getInstance(context.getApplicationContext());
        ToolRequestParamDao.getInstance(context.getApplicationContext());
        WorkStatusHistoryDao.getInstance(context.getApplicationContext());
        FormRepository.init(context.getApplicationContext());
        selectedIds = new HashSet<Long>();
	}

	/**
	 * Maps a status code to an icon. 0, 1 and 3 give the sync icon, 2 and -3 the check-in icon, -1
	 * the cancel icon and -2 the draft icon. Any other code hides the icon but keeps its space
	 * (INVISIBLE). With no status, favourites show the draft icon and other tools hide it.
	 */
	private void bindStatusIcon(ToolViewHolder holder, Integer statusId, boolean isFavorite) {
		if(statusId != null) {
			switch (statusId) {
				case 0:
				case 1:
				case 3:
					holder.statusIcon.setVisibility(View.VISIBLE);
					holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_cloud_sync));
					break;
				case -3:
				case 2:
					holder.statusIcon.setVisibility(View.VISIBLE);
					holder.statusIcon.setImageResource(R.drawable.icon_work_checkin);
					break;
				case -1:
					holder.statusIcon.setVisibility(View.VISIBLE);
					holder.statusIcon.setImageResource(R.drawable.icon_cancel);
					break;
				case -2:
					holder.statusIcon.setImageResource(R.drawable.draft);
					holder.statusIcon.setVisibility(View.VISIBLE);
					break;
				default:
					holder.statusIcon.setVisibility(View.INVISIBLE);
					break;
			}
		}
		else {
			if (isFavorite) {
				holder.statusIcon.setVisibility(View.VISIBLE);
				holder.statusIcon.setImageResource(R.drawable.draft);
			}
			else {
				holder.statusIcon.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Compares column 4 of the current row with the row before it. Row 0 always returns false, so
	 * the first row always gets a header. Example: values 5, 5, 7 at positions 0, 1, 2 give false,
	 * true, false.
	 */
	public boolean isSameStatusAsPrevious(Cursor cursor){
		int position =cursor.getPosition();
		if(position>0) {
			Integer statusId = cursor.getInt(4);
			cursor.moveToPrevious();
			Integer prevStatusId = cursor.getInt(4);
			// Moving back is required because bindView reads column 5 after this call and would
			// otherwise read the previous row.
			cursor.moveToPosition(position);
			return AppUtils.isEqual(statusId, prevStatusId);
		}
		else
			return false;
	}

	@Override
	public void bindView(ToolViewHolder holder, Cursor cursor) {

		// Column 9 holds the favourite flag as text. Null or any text other than "true" (case
		// ignored) counts as false. A favourite gets an asterisk appended to its name.
		boolean isFavorite = cursor.isNull(9) ? false : Boolean.parseBoolean(cursor.getString(9));
		String name = cursor.getString(6)+(isFavorite?"*":"");
		String shortDescription = cursor.getString(7);
		final Long entityId = cursor.getLong(0);
		final Long sectionId = cursor.getLong(3);
		holder.toolNameView.setText(name);
		holder.descriptionView.setText(shortDescription);
		// Captured at bind time and passed unchanged to the listener on click.
		final int position = holder.getAdapterPosition();
		holder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onToolClick(v, position, entityId);
			}
		});
		// A null status sends bindStatusIcon to its favourite branch.
		Integer statusId = cursor.isNull(10) ? null : cursor.getInt(10);
		Integer toolType =  cursor.getInt(8);
		String iconPath = cursor.isNull(11) ? null : cursor.getString(11);
		SVGImageView toolIcon = holder.toolIcon;
		toolIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		toolIcon.setAdjustViewBounds(true);
		if (!AppUtils.isValidFilePath(iconPath)) {
			toolIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_default_work_tool));
		} else {
			SVG svg = AppUtils.loadSvg(iconPath);
			if (svg != null) {
				toolIcon.setSVG(svg);
			}
			else {
				// Reached when the path is valid but does not parse as SVG. decodeFile returns
				// null for files it cannot decode, which leads to the default icon.
				Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
				if(bitmap != null)
					toolIcon.setImageBitmap(bitmap);
				else
					toolIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_default_work_tool));
			}
		}
		// For a selected tool, the history status for this owner and section replaces the cursor's
		// status.
		if(selectedIds.contains(entityId)) {
			statusId = ToolHistoryDao.getInstance(context.getApplicationContext()).getProcessTool(ownerId, sectionId);
		}
		// Tool type 2 never shows a status icon, whatever its status or selection.
		if(toolType == 2) {
			holder.statusIcon.setVisibility(View.INVISIBLE);
		}
		else {
			bindStatusIcon(holder, statusId, isFavorite);
		}

		if(!isSameStatusAsPrevious(cursor)){
			String sectionName = cursor.getString(5);
			if(TextUtils.isEmpty(sectionName))
				holder.groupNameView.setVisibility(View.GONE);
			else {
				holder.groupNameView.setText(cursor.getString(5));
				holder.groupNameView.setVisibility(View.VISIBLE);
				BaseActivity.applyThemeBackground(holder.groupNameView, context.getApplicationContext());
			}
		}else
			holder.groupNameView.setVisibility(View.GONE);
	}
	
	@Override
	public ToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context ctx = parent.getContext();
		View view = LayoutInflater.from(ctx).inflate(R.layout.list_item_tools_drawer, parent, false);
		return new ToolViewHolder(view);
	}
	
	public void setOnToolClickListener(OnCheckChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * A selection only shows once the affected rows are bound again.
	 */
	public void addSelection(Long entityId) { selectedIds.add(entityId); }
	public void clearSelections() { selectedIds.clear(); }

	/**
	 * Caches the views of list_item_tools_drawer so bindView does not look them up on every bind.
	 */
	public class ToolViewHolder extends RecyclerView.ViewHolder {
		private View cardView;
		private TextView toolNameView;
		private TextView descriptionView;
		private TextView groupNameView;
		private ImageView statusIcon;
		private SVGImageView toolIcon;

		public ToolViewHolder(View itemView) {
			super(itemView);
			cardView = itemView.findViewById(R.id.card_view);
			toolNameView = (TextView) itemView.findViewById(R.id.toolNameTv);
			descriptionView = (TextView) itemView.findViewById(R.id.discriptionTv);
			groupNameView = (TextView) itemView.findViewById(R.id.groupNameTv);
			statusIcon = (ImageView) itemView.findViewById(R.id.toolStatusIv);
			toolIcon = (SVGImageView) itemView.findViewById(R.id.toolIcon);
		}
	}

	/**
	 * Receives the clicked card view, its adapter position and the entity id from column 0.
	 */
	public interface OnCheckChangeListener {
		public void onToolClick(View view, int position, Long entityId);
	}
}
