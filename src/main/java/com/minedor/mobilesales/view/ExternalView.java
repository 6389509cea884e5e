/*
 * Shows a tree of external documents loaded from the database for the client ids passed in the
 * intent, and lets the user open and close groups, check records for deletion, search the leaf
 * records and open a leaf in a web view. mMainArray holds every loaded record. mDisplayArray is
 * what the adapter shows; updateDisplayArray rebuilds it from the open-group path in mOpenGroup
 * plus the children of the current parent. A receiver registered in onResume and unregistered in
 * onPause reloads everything when a change broadcast arrives. mSelfChange lets it skip the one
 * broadcast this screen sends itself. The wait popup shown by the update button is dismissed only
 * by that reload.
 */
package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables.O_EXTERNAL;
import com.minedor.mobilesales.database.Tables.T_EXTERNAL;
import com.minedor.mobilesales.dialog.QuestionDialog;
import com.minedor.mobilesales.search.SearchView;
import com.minedor.utils.ActivityBack;
import com.minedor.utils.CustomWebView;
import com.minedor.utils.ExternalDocLoader;
import com.minedor.utils.PopupWait;

import java.util.ArrayList;
import java.util.Collections;

@SuppressLint("SimpleDateFormat")
public class ExternalView extends ActivityBack {
	/**
	 * Action used both to register the receiver and to announce a change after a leaf is opened.
	 */
	public static final String BROADCAST_DATASET_CHANGED = "com.minedor.mobilesales.ExternalView.DATASET_CHANGED";

	private ListView lw = null;
	private LwAdapter lwAdapter;
	/**
	 * Every record loaded for the current client ids; get_EXTERNAL fills it on creation, after
	 * deletion and on each broadcast reload.
	 */
	private final ArrayList<O_EXTERNAL> mMainArray = new ArrayList<>();
	/**
	 * The adapter was built on this exact list. It is final and is only cleared and refilled, so
	 * notifyDataSetChanged always sees the current rows.
	 */
	private final ArrayList<O_EXTERNAL> mDisplayArray = new ArrayList<>();
	/**
	 * Path of opened groups, outermost first. These groups are listed at the top, above the
	 * children of the innermost one.
	 */
	private final ArrayList<O_EXTERNAL> mOpenGroup = new ArrayList<>();
	/**
	 * Position in mDisplayArray highlighted for a leaf, or -1 for none. Group clicks and deletion
	 * reset it.
	 */
	private int selectedItem = -1;
	private ImageButton mRequestButton;
	private String[] ids;
	private final DataSetChanged dataSetChanged = new DataSetChanged();
	/**
	 * Set just before this screen sends its own change broadcast, so that its receiver skips
	 * exactly one reload. It is cleared in onPause, when the receiver is unregistered.
	 */
	private boolean mSelfChange;
	private PopupWait pw;

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.external_view);
		((TextView) findViewById(R.id.title)).setText(Global.getResourceString(R.string.header_external));
		mRequestButton = findViewById(R.id.request_button);
		mRequestButton.setVisibility(DataBaseHelper.getInstance().isRequestExternalAvailable() ? View.VISIBLE : View.GONE);
		mRequestButton.setOnClickListener(new RequestListener());
		// Null when the extra is missing; it is passed unchanged to every reload.
		ids = getIntent().getStringArrayExtra("client_ids");
		DataBaseHelper.getInstance().get_EXTERNAL(mMainArray, ids);
		// A null parent shows only top-level records, those whose parent id is null.
		updateDisplayArray(null);
		pw = new PopupWait(View.inflate(this, R.layout.pw_wait_window, null));
		lw = findViewById(R.id.restore_list);
		lwAdapter = new LwAdapter(this, mDisplayArray);
		lw.setAdapter(lwAdapter);
		lw.setEmptyView(findViewById(R.id.text_view_empty));
		lw.setOnItemClickListener(new OnClickListItem());
	}

	@Override
	protected void onResume() {
		super.onResume();
		final IntentFilter lclIntentFilter;
		lclIntentFilter = new IntentFilter(BROADCAST_DATASET_CHANGED);
		// The receiver is registered only while the screen is resumed; a registration failure is
		// only logged.
		try {
			registerReceiver(dataSetChanged, lclIntentFilter);
		} catch (final Exception ignored) {
			ignored.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(dataSetChanged);
		} catch (final Exception ignored) {
			ignored.printStackTrace();
		}
		mSelfChange = false;
	}

	private static class ViewHolder {
		public TextView upperText;
		public TextView bottomText;
		public ImageView imageView;
		public ImageView externalImage;
		public TextView clientName;
		public TextView addressName;
	}

	/**
	 * Linear scan by N_ID. It returns null when nothing matches, including a null pId, which ends
	 * the ancestor walk in the checkbox listener at a top-level record.
	 */
	private O_EXTERNAL getItemForId(String pId) {
		for (O_EXTERNAL group : mMainArray) {
			if (group.N_ID.equals(pId))
				return group;
		}
		return null;
	}

	/**
	 * Example: with the path [A], clicking child group B gives parentId B. The path becomes [A,
	 * B], and the display becomes A, B, then every record whose parent is B. The stored string
	 * "null" is turned into a real null, so top-level records match a null parentId through
	 * TextUtils.equals.
	 */
	private void updateDisplayArray(String parentId) {
		mDisplayArray.clear();
		if (parentId != null) {
			O_EXTERNAL displayGroup = getItemForId(parentId);
			if (!mOpenGroup.contains(displayGroup))
				mOpenGroup.add(displayGroup);
			mDisplayArray.addAll(mOpenGroup);
		}
		String lclParent;
		for (O_EXTERNAL element : mMainArray) {
			if ("null".equals(element.N_PARENT_ID)) element.N_PARENT_ID = null;
			lclParent = element.N_PARENT_ID;
			if (TextUtils.equals(lclParent, parentId))
				mDisplayArray.add(element);
		}
	}

	/**
	 * Recursively gives the checked value to every descendant of groupId. The group itself is not
	 * changed; the caller has already toggled it. Each level rescans all of mMainArray.
	 */
	private void setChecked(String groupId, boolean checked) {
		ArrayList<O_EXTERNAL> lclElementList = getChildForId(groupId);
		for (O_EXTERNAL temp : lclElementList) {
			temp.N_CHECKED = checked;
			if (temp.N_IS_GROUP)
				setChecked(temp.N_ID, checked);
		}
	}

	/**
	 * Returns only the direct children. Because TextUtils.equals treats two nulls as equal, a null
	 * id returns the top-level records.
	 */
	private ArrayList<O_EXTERNAL> getChildForId(String id) {
		ArrayList<O_EXTERNAL> lclElementList = new ArrayList<>();
		String elementParent;
		for (O_EXTERNAL element : mMainArray) {
			elementParent = element.N_PARENT_ID;
			if (TextUtils.equals(id, elementParent))
				lclElementList.add(element);
		}
		return lclElementList;
	}

	@SuppressWarnings("unused")
	public void onClickDelete(View v) {
		// On confirmation it deletes every checked record, including records inside closed groups.
		// It then closes all groups, reloads, returns to the top level and clears the highlight.
		QuestionDialog question = new QuestionDialog(this, R.string.alert_dialog_delete_selected, (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				for (O_EXTERNAL visit : mMainArray) {
					if (visit.N_CHECKED) {
						DataBaseHelper.getInstance().delete_EXTERNAL(visit);
					}
				}
				mOpenGroup.clear();
				DataBaseHelper.getInstance().get_EXTERNAL(mMainArray, ids);
				updateDisplayArray(null);
				selectedItem = -1;
				lwAdapter.notifyDataSetChanged();
			}
		});
		question.show();
	}


	@SuppressWarnings("unused")
	public void onClickUpdate(View row) {
		// The popup is anchored to the list and stays up until the broadcast receiver's reload
		// dismisses it.
		pw.showAtLocation(lw, Gravity.CENTER, 0, 0);
		ExternalDocLoader.load(null);
	}

	@SuppressWarnings("unused")
	public void onClickSearch(View v) {
		// The shared static list is assigned before it is filled. SearchView gets the same object,
		// so it sees the later adds and the sort by name. Only leaf records from the current level
		// are offered.
		ArrayList<SearchView.O_SEARCH_ITEM> searchList = new ArrayList<>();
		SearchView.array = searchList;
		for (T_EXTERNAL element : mDisplayArray) {
			if (!element.N_IS_GROUP)
				searchList.add(new SearchView.O_SEARCH_ITEM(element.N_ID, element.N_NAME, element.N_DESCRIPTION));
		}

		Collections.sort(searchList, (lhs, rhs) -> lhs.N_NAME.compareTo(rhs.N_NAME));
		final Intent i = new Intent(this, SearchView.class);
		i.putExtra("image_id", R.drawable.ic_external);
		// 769 is matched in onActivityResult to read back the chosen N_ID.
		startActivityForResult(i, 769);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 769) {
			if (resultCode == RESULT_OK) {
				final Bundle extras = data.getExtras();
				int index = -1;
				String lclId = extras.getString("N_ID");
				// The chosen id is looked up in the current display list. If it is found, that row
				// is highlighted and scrolled into view; otherwise nothing changes.
				for (T_EXTERNAL element : mDisplayArray) {
					if (TextUtils.equals(element.N_ID, lclId)) {
						index = mDisplayArray.indexOf(element);
						break;
					}
				}
				if (index != -1) {
					selectedItem = index;
					lwAdapter.notifyDataSetChanged();
					lw.requestFocusFromTouch();
					lw.setSelection(selectedItem);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class LwAdapter extends ArrayAdapter<O_EXTERNAL> {

		public LwAdapter(Context context, ArrayList<O_EXTERNAL> array) {
			super(context, 0, array);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Get the data item for this position
			final O_EXTERNAL item = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			final ViewHolder viewHolder; // view lookup cache stored in tag
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = View.inflate(getContext(), R.layout.external_view_list_item, null);

				viewHolder.upperText = convertView.findViewById(R.id.uppertext);
				viewHolder.bottomText = convertView.findViewById(R.id.bottomtext);
				viewHolder.imageView = convertView.findViewById(R.id.checked);
				viewHolder.externalImage = convertView.findViewById(R.id.external_image);
				viewHolder.clientName = convertView.findViewById(R.id.client_name);
				viewHolder.addressName = convertView.findViewById(R.id.address_name);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.upperText.setText(item.N_NAME);
			viewHolder.bottomText.setText(item.N_DESCRIPTION);
			if (item.N_CHECKED) {
				viewHolder.imageView.setImageResource(R.drawable.ic_checked);
			} else {
				viewHolder.imageView.setImageResource(R.drawable.ic_unchecked);
			}

			// The listener is attached on every bind, so a recycled row acts on its current item.
			// Checking or unchecking a group sets all its descendants the same way. Unchecking a
			// leaf also unchecks every ancestor, up to the record whose parent lookup returns
			// null. Checking a leaf leaves its ancestors unchanged.
			viewHolder.imageView.setOnClickListener(v -> {
                item.N_CHECKED = !item.N_CHECKED;
                if (item.N_IS_GROUP) {
                    setChecked(item.N_ID, item.N_CHECKED);
                } else if (!item.N_CHECKED) {
                    for (O_EXTERNAL p = getItemForId(item.N_PARENT_ID); p != null; p = getItemForId(p.N_PARENT_ID))
                        p.N_CHECKED = false;
                }
                lwAdapter.notifyDataSetChanged();
            });

			// Rows are recycled, so every branch below sets the typeface, colours, icon and
			// visibility explicitly. Otherwise a row would keep the look of an earlier item.
			if (item.N_NEW) {
				viewHolder.upperText.setTypeface(null, Typeface.BOLD);
			} else {
				viewHolder.upperText.setTypeface(null, Typeface.NORMAL);
			}

			if (item.N_IS_GROUP) {
				viewHolder.upperText.setTextColor(Color.WHITE);
				viewHolder.bottomText.setTextColor(Color.WHITE);
				if (mOpenGroup.contains(item)) {
					viewHolder.externalImage.setImageResource(R.drawable.ic_open_folder);
					convertView.setBackgroundColor(Global.getOpenGroupColor());
				} else {
					convertView.setBackgroundColor(Global.getClosedGroupColor());
					viewHolder.externalImage.setImageResource(R.drawable.ic_closed_folder);
				}
			} else {
				viewHolder.upperText.setTextColor(Color.BLACK);
				viewHolder.bottomText.setTextColor(Color.BLACK);
				// The highlight applies only to leaves, because group clicks reset selectedItem to
				// -1.
				if (selectedItem == position)
					convertView.setBackgroundColor(0xFFAAAEFE);
				else
					convertView.setBackgroundColor(Color.WHITE);
				viewHolder.externalImage.setImageResource(R.drawable.ic_external);
			}

			if (TextUtils.isEmpty(item.N_ADDRESS_NAME)) {
				viewHolder.addressName.setVisibility(View.GONE);
			} else {
				viewHolder.addressName.setVisibility(View.VISIBLE);
				viewHolder.addressName.setText(item.N_ADDRESS_NAME);
			}

			if (TextUtils.isEmpty(item.N_CLIENT_NAME)) {
				viewHolder.clientName.setVisibility(View.GONE);
			} else {
				viewHolder.clientName.setVisibility(View.VISIBLE);
				viewHolder.clientName.setText(item.N_CLIENT_NAME);
			}

			return convertView;
		}
	}

	private class OnClickListItem implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final O_EXTERNAL item = mDisplayArray.get(position);

			// Clicking an open group closes it and every deeper group by cutting the path at its
			// index, then shows its parent's level. Example: with the path [A, B, C], clicking B
			// leaves [A] and shows A plus the children of A. A closed group is opened instead.
			if (item.N_IS_GROUP) {
				selectedItem = -1;
				if (mOpenGroup.contains(item)) {
					mOpenGroup.subList(mOpenGroup.indexOf(item), mOpenGroup.size()).clear();
					updateDisplayArray(item.N_PARENT_ID);
				} else {
					updateDisplayArray(item.N_ID);
				}
				// The record is marked viewed in the database, and its bold style is cleared
				// locally.
				DataBaseHelper.getInstance().set_ExternalViewed(item);
				item.N_NEW = false;
				lwAdapter.notifyDataSetChanged();
			} else {
				// A leaf is highlighted and marked viewed, then opened in CustomWebView with its
				// fields passed as a Bundle. A change broadcast is then sent so that other screens
				// reload.
				selectedItem = position;
				DataBaseHelper.getInstance().set_ExternalViewed(item);
				lwAdapter.notifyDataSetChanged();
				final Intent i = new Intent(ExternalView.this, CustomWebView.class);
				final Bundle bundle = DataBaseHelper.getInstance().classToBungle(item);
				i.putExtras(bundle);
				ExternalView.this.startActivity(i);
				item.N_NEW = false;
				lwAdapter.notifyDataSetChanged();
				mSelfChange = true;
				sendBroadcast(Global.getBroadcastIntent(BROADCAST_DATASET_CHANGED));
			}
		}
	}

	private class RequestListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			final Intent i = new Intent(ExternalView.this, RequestView.class);
			ExternalView.this.startActivity(i);
		}
	}

	private class DataSetChanged extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips one broadcast that this screen sent itself.
			if (mSelfChange) {
				mSelfChange = false;
				return;
			}

			// The reload is posted to the view's queue on the UI thread. It closes all groups,
			// reloads from the database, returns to the top level and dismisses the wait popup.
			findViewById(R.id.view_holder).post(() -> {
				mOpenGroup.clear();
				DataBaseHelper.getInstance().get_EXTERNAL(mMainArray, ids);
				updateDisplayArray(null);
				lwAdapter.notifyDataSetChanged();
				pw.dismiss();
			});
		}
	}
}
