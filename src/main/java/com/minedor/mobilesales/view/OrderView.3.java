package com.minedor.mobilesales.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Spinner;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ActivityPanel;
import com.minedor.utils.ItemSpinnerAdapter;
import com.minedor.utils.ScrollListView;
import java.util.ArrayList;

@SuppressLint("SetTextI18n")
public class OrderView extends ActivityPanel {

	public static boolean updaterRunning;

	private Tables.O_CLIENT parent;
	private Tables.O_ADDRESS address;
	private Tables.T_ORDER_TITLE orderTitle;

	private boolean openSearchBox, assortmentChanged;

	private LwAdapter lwAdapter;
	private LwAdapterSlidingDrawer slidingLwAdapter;
	private ItemSpinnerAdapter  priceNameAdapter, contractAdapter, delayAdapter;
	private ScrollListView lw;
	private DiscountController mDiscountController;
	private Spinner  priceNameSpinner, contractSpinner, delaySpinner, assortmentSpinner;
	private int selectedItem = -1;

	// Локальные настройки
	private boolean controlHierarchy;

	private ArrayList<Tables.T_PRICE_NAME> priceNameArray;
	private ArrayList<Tables.O_NOMENCLATURE> nomenSQLArray;
	private ArrayList<Tables.O_NOMENCLATURE> nomenArray, nomenSlidingArray;
	private ArrayList<Tables.T_WAREHOUSE> warehouseArray;
	private ArrayList<Tables.T_ASSORTMENT> assortmentArray;
	private ArrayList<Tables.T_CONTRACT> contractArray;
	private ArrayList<Tables.O_DELAY> delayArray;
	private ArrayList<Tables.O_NOMENCLATURE> openGroupArray, priorityArray;

	@Override
	protected void updateNomenList() {

		nomenArray.clear();
		if (nomenSQLArray.size() == 0) {
			lwAdapter.notifyDataSetChanged();
			return;
		}

		Tables.T_ASSORTMENT a = (Tables.T_ASSORTMENT) assortmentSpinner.getSelectedItem();
		boolean control_balance = Global.preferences.getBoolean("control_balance", false);
		boolean isNull = a.N_ID.equals("NULL");
		boolean isPriority = a.N_ID.equals("PRIORITY");
		boolean isLast = a.N_ID.equals("LAST");
		boolean isLastSales = a.N_ID.equals("LAST_SALES");
		boolean isSet = a.N_ID.startsWith("SET ");
		boolean default_fragments = Global.preferences.getBoolean("search_fragments", true);
		boolean isCodeInTitle = Global.isCodeInTitle();

		for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {

			if (nomen.N_NAME == null) {
				nomen.N_NAME = "";
			}
			String s = Global.getNomenName(nomen, isCodeInTitle);

			if (mFilter != null && !mFilter.isEmpty()) {
				if (nomen.N_ISGROUP)
					continue;

				if (default_fragments) {
					String n = s.toLowerCase() +
							(nomen.N_BARCODE == null ? "" : (" " + nomen.N_BARCODE));
					String[] a2 = mFilter.split(" ");
					int count_find = 0;
					for (String f : a2) {
						if (n.contains(f))
							count_find++;
					}
					if (count_find == 0 || count_find != a2.length)
						continue;
				} else {
					if (!s.toLowerCase().contains(mFilter.toLowerCase()) &&
							!((nomen.N_BARCODE == null ? "" : nomen.N_BARCODE).toLowerCase()
									).contains(mFilter.toLowerCase()))
						continue;
				}
			}

			if (isLast && !nomen.N_ISGROUP && nomen.N_LASTORDER == 0.f)
				continue;

			if (isLastSales && !nomen.N_ISGROUP && nomen.N_ALL_SALES == 0.f)
				continue;

			if (!nomen.N_ISGROUP && control_balance &&
					nomen.N_BALANCE <= 0.f && nomen.N_NUMBER == 0.f && nomen.N_STORECHECK == 0.f)
				continue;

			if (isPriority) {
				if (!nomen.N_ISGROUP && (nomen.N_TOP_LIST ||
						(address.N_PRIORITY != null && address.N_PRIORITY.contains(nomen.N_ID))))
					nomenArray.add(nomen);
			} else {
				if (isSet && a.N_ID.contains(nomen.N_ID))
					nomenArray.add(nomen);
				else if (isNull || a.N_ID.equals(nomen.N_ASSORTMENTID) ||
						 a.N_ID.equals("LAST") || a.N_ID.equals("LAST_SALES"))
					nomenArray.add(nomen);
			}
		}

		if (isPriority) {
			if (nomenArray.size() == 0) {
				int index = -1;
				for (Tables.T_ASSORTMENT assortment : assortmentArray) {
					if (assortment.N_ID.equals("NULL")) {
						index = assortmentArray.indexOf(assortment);
						break;
					}
				}
				if (index != -1)
					assortmentSpinner.setSelection(index);
			} else if (priorityArray == null) {
				priorityArray = new ArrayList<>();
				priorityArray.addAll(nomenArray);
			}
		}

		if (isLast || isLastSales || warehouseArray.size() > 1) {
			Global.deleteEmptyGroup(nomenArray);
		}

		if (controlHierarchy && !isPriority && nomenArray.size() > 0) {
			ArrayList<Tables.O_NOMENCLATURE> remove = new ArrayList<>();
			Tables.O_NOMENCLATURE first = nomenArray.get(0);
			for (Tables.O_NOMENCLATURE nomen : nomenArray) {
				if (nomen.N_PARENTID != null && !nomen.N_PARENTID.equalsIgnoreCase("null") &&
						!nomen.equals(first) && !openGroupContains(nomen) &&
						(Global.isEmpty(mFilter)))
					remove.add(nomen);
			}
			nomenArray.removeAll(remove);
		}

		lwAdapter.notifyDataSetChanged();
		if (selectedItem == -1 && nomenArray.size() > 0 && assortmentChanged)
			lw.setSelection(0);
		assortmentChanged = false;

		blockingPriority();
	}

	private void blockingPriority(){
		if (Global.preferences.getBoolean("blocking_priority", false) && priorityArray != null) {
			boolean isOrder = false;
			for (Tables.O_NOMENCLATURE order : priorityArray) {
				if (order.N_NUMBER > 0f) {
					isOrder = true;
					break;
				}
			}

			if (isOrder) {
				if (!assortmentSpinner.isEnabled())
					assortmentSpinner.setEnabled(true);
			} else {
				assortmentSpinner.setEnabled(false);
			}
		} else {
			if (!assortmentSpinner.isEnabled())
				assortmentSpinner.setEnabled(true);
		}
	}
	@Override
	protected void onQRCodeAccepter(String barcode){
		super.onQRCodeAccepter(barcode);

		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putString("barcode", barcode);
		i.putExtras(b);

		onActivityResult(556930356, RESULT_OK, i);
	}

	private boolean isParentOpen(Tables.O_NOMENCLATURE nomen) {
		for (Tables.O_NOMENCLATURE n : openGroupArray) {
			if (n.N_ID.equals(nomen.N_PARENTID)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Search result: select the nomenclature by id
			case 769:
				if (resultCode == RESULT_OK) {
					int index = -1;
					if (data.getExtras() != null) {
						String nomen_id = data.getExtras().getString("N_ID");

						for (Tables.O_NOMENCLATURE n : nomenArray) {
							if (TextUtils.equals(n.N_ID, nomen_id)) {
								index = nomenArray.indexOf(n);
								break;
							}
						}

						if (controlHierarchy && index == -1) {
							for (Tables.O_NOMENCLATURE nomen_sql : nomenSQLArray) {
								if (TextUtils.equals(nomen_sql.N_ID, nomen_id)) {
									String parentId = nomen_sql.N_PARENTID;
									int level = 12;
									while (parentId != null && level > 0) {
										level--;
										for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
											if (nomen.N_ISGROUP && parentId.equals(nomen.N_ID)) {
												parentId = nomen.N_PARENTID;
												if (!openGroupArray.contains(nomen))
													openGroupArray.add(nomen);
												if (parentId == null) {
													break;
												}
											}
										}
									}

									updateNomenList();
									index = nomenArray.indexOf(nomen_sql);
									break;
								}
							}
						}
					}

					if (index != -1) {
						Global.selectConvertView(selectedItem, index, lw, true);
						selectedItem = index;
						if (Global.preferences.getBoolean("dont_remove_search", false))
							openSearchBox = true;
						new OnClickListItem().onItemClick(null, null, selectedItem, 0);
					}
				} else {
					openSearchBox = false;
				}
				break;

			// Activity back
			case 18953285:
				if (!isOnlyView)
					isModified = true;

				lwAdapter.notifyDataSetChanged();
				slidingLwAdapter.notifyDataSetChanged();
				totalSumOrder();
				blockingPriority();

				break;

			// Activity back
			case 305271636:
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();

					address = (Tables.O_ADDRESS) DataBaseHelper.getInstance().bungleToClass(Tables.O_ADDRESS.class, b.getBundle("address"));
					parent = (Tables.O_CLIENT) DataBaseHelper.getInstance().bungleToClass(Tables.O_CLIENT.class, b.getBundle("parent"));

					if (parent == null || address == null) {
						Global.playError();
						Global.log(R.string.log_error_bundle, true);
						return;
					}

					setClient(DataBaseHelper.getInstance().get_CLIENT_FOR_ID(address.N_ID));
					setClassToBundle(address);

					setClientInfo();

					isModified = true;

					DataBaseHelper.getInstance().get_PRICE_NAME_WITH_LIMIT(priceNameArray, address.N_ID);
					DataBaseHelper.getInstance().get_CONTRACT(address.N_PARENTID, contractArray);
					spinnerSetDefaults();

					priceNameAdapter.notifyDataSetChanged();
					contractAdapter.notifyDataSetChanged();
					delayAdapter.notifyDataSetChanged();

					for (Tables.T_PRICE_NAME a : priceNameArray) {
						if (a.N_ID.equalsIgnoreCase(orderTitle.N_PRICEID)) {
							priceNameSpinner.setSelection(priceNameArray.indexOf(a));
							break;
						}
					}

					for (Tables.T_CONTRACT c : contractArray) {
						if (c.N_ID.equalsIgnoreCase(orderTitle.N_CONTRACTID)) {
							contractSpinner.setSelection(contractArray.indexOf(c));
							break;
						}
					}

					for (Tables.O_DELAY d : delayArray) {
						if (d.N_ID.equals(orderTitle.N_DELAY ? "1" : "0")) {
							delaySpinner.setSelection(delayArray.indexOf(d));
							break;
						}
					}

					Global.executeAsyncTask(new UpdateSQLNomen(true), updaterRunning);
				}
				break;

			// Activity back
			case 305210130:
				if (resultCode == RESULT_OK && selectedItem != -1) {

					Bundle b = data.getExtras();
					float number = b.getFloat("numberFloat"),
							storecheck = b.getFloat("storecheckFloat");

					String
							unit_id = b.getString("N_UNIT_ID"),
							unit_name = b.getString("N_UNIT_NAME"),
							price_id = b.getString("N_PRICE_ID"),
							price_name = b.getString("N_PRICE_NAME"),
							comment = b.getString("N_COMMENT");

					float
							factor = b.getFloat("N_FACTOR"),
							price = b.getFloat("N_PRICE"),
							discount_percent = b.getFloat("N_DISCOUNT_PERCENT");

					long date = b.getLong("N_MADE");
					boolean manual_price = b.getBoolean("manualPrice");

					Tables.O_NOMENCLATURE n;
					if (slidingDrawer.isOpened()) {
						try {
							n = nomenSlidingArray.get(selectedItem);
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							return;
						}
					} else {
						try {
							n = nomenArray.get(selectedItem);
						} catch (IndexOutOfBoundsException e) {
							e.printStackTrace();
							return;
						}
					}

					n.N_DISCOUNT_PERCENT = discount_percent;
					n.N_FACTOR = factor;
					n.N_MANUAL_PRICE = manual_price;
					n.N_MADE = date;
					n.N_NUMBER = number;
					n.N_SUM = (n.N_PRICE * number) - (n.N_PRICE * number * discount_percent) / 100f;
					n.N_STORECHECK = storecheck;

					n.N_UNIT_ID = unit_id;
					n.N_UNIT_NAME = unit_name;

					if (n.N_PROFIT != -1000)
						n.N_PROFIT = price - (n.N_PRICE - n.N_PROFIT);

					n.N_PRICE = price;
					n.N_PRICE_ID = price_id;
					n.N_PRICE_NAME = price_name;
					n.N_COMMENT = comment;

					if (Global.isMultiplySelection() && n.N_CHECKED && !slidingDrawer.isOpened()) {
						for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
							if (nomen.equals(n) || nomen.N_ISGROUP) {
								nomen.N_CHECKED = false;
								continue;
							}

							if (nomen.N_CHECKED) {
								nomen.N_DISCOUNT_PERCENT = discount_percent;
								nomen.N_NUMBER = number;
								nomen.N_SUM = (nomen.N_PRICE * number) - (nomen.N_PRICE * number * discount_percent) / 100f;
								nomen.N_STORECHECK = storecheck;
								nomen.N_COMMENT = comment;
								nomen.N_CHECKED = false;
							}
						}
					}

					lwAdapter.notifyDataSetChanged();
					slidingLwAdapter.notifyDataSetChanged();

					mDiscountController.checkOrderDiscount(true);
					totalSumOrder();
					blockingPriority();
				}

				if (openSearchBox) {
					onClickSearch(null);
				}
				break;

			// Scanned barcode
			case 556930356:
				if (resultCode == RESULT_OK) {
					String barcode = data.getExtras().getString("barcode");

					int index = -1;
					Tables.O_NOMENCLATURE nomenclature = null;
					for (Tables.O_NOMENCLATURE n : nomenArray) {
						if (TextUtils.equals(n.N_BARCODE, barcode)) {
							index = nomenArray.indexOf(n);
							nomenclature = n;
							break;
						}
					}

					if (controlHierarchy && index == -1) {
						for (Tables.O_NOMENCLATURE nomen_sql : nomenSQLArray) {
							if (TextUtils.equals(nomen_sql.N_BARCODE, barcode)) {
								nomenclature = nomen_sql;
								String parentId = nomen_sql.N_PARENTID;
								int level = 12;
								while (parentId != null && !parentId.equals("null") && level > 0) {
									level--;
									for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
										if (nomen.N_ISGROUP && parentId.equals(nomen.N_ID)) {
											parentId = nomen.N_PARENTID;
											if (!openGroupArray.contains(nomen))
												openGroupArray.add(nomen);
											if (parentId == null) {
												break;
											}
										}
									}
								}

								updateNomenList();
								index = nomenArray.indexOf(nomenclature);
								break;
							}
						}
					}

					if (index == -1) {
						Global.showToast(R.string.toast_not_found);
					} else {

						selectedItem = index;
						lwAdapter.notifyDataSetChanged();

						if (!Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
							nomenclature.N_NUMBER++;
							totalSumOrder();
						}

						lw.post(() -> {
							lw.requestFocusFromTouch();
							lw.setSelection(selectedItem);

							if (Global.preferences.getBoolean("show_number_keyboard_on_scan", false)) {
								new OnClickListItem().onItemClick(null, null, selectedItem, 0);
							}
						});
					}
				}
				break;

			// Select the nomenclature by id
			case 51523875:
				if (resultCode == RESULT_OK) {
					Bundle b = data.getExtras();

					String nomen_id = b.getString("N_ID");

					int index = -1;
					Tables.O_NOMENCLATURE nomenclature = null;
					for (Tables.O_NOMENCLATURE n : nomenArray) {
						if (TextUtils.equals(n.N_ID, nomen_id)) {
							index = nomenArray.indexOf(n);
							nomenclature = n;
							break;
						}
					}

					if (controlHierarchy && index == -1) {
						for (Tables.O_NOMENCLATURE nomen_sql : nomenSQLArray) {
							if (TextUtils.equals(nomen_sql.N_ID, nomen_id)) {
								nomenclature = nomen_sql;
								String parentId = nomen_sql.N_PARENTID;
								int level = 12;
								while (parentId != null && !parentId.equals("null") && level > 0) {
									level--;
									for (Tables.O_NOMENCLATURE nomen : nomenSQLArray) {
										if (nomen.N_ISGROUP && parentId.equals(nomen.N_ID)) {
											parentId = nomen.N_PARENTID;
											if (!openGroupArray.contains(nomen))
												openGroupArray.add(nomen);
											if (parentId == null) {
												break;
											}
										}
									}
								}

								updateNomenList();
								index = nomenArray.indexOf(nomenclature);
								break;
							}
						}
					}

					if (index != -1) {
						Global.selectConvertView(selectedItem, index, lw, true);
						selectedItem = index;
						new OnClickListItem().onItemClick(null, null, selectedItem, 0);
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
