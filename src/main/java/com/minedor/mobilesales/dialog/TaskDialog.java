/*
 * Lists a client's tasks and starts the screen that carries out the chosen task. The constructor
 * loads the tasks from the database, and the adapter shows each one with an icon chosen by its
 * N_TO_DO code and a checked mark when it has an execution id. A tap on a row, or a call to
 * execute, goes through constructIntent, which either records the task as done directly, opens a
 * questionnaire picker, or returns an intent for the matching screen. Callers read the returned
 * intent three ways: null, no target class, or ready to start. isNotTasksDone lets callers check
 * whether any loaded task is still open.
 */
package com.minedor.mobilesales.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.DataBaseHelper;
import com.minedor.mobilesales.database.Tables;
import com.minedor.mobilesales.map.google.ClientSetCoordsViewGoogle;
import com.minedor.mobilesales.map.yandex.ClientSetCoordsViewYandex;
import com.minedor.mobilesales.view.CashOrderView;
import com.minedor.mobilesales.view.OrderView;
import com.minedor.mobilesales.view.QuestionView;
import com.minedor.mobilesales.view.ReturnView;
import com.minedor.mobilesales.view.StorecheckView;
import com.minedor.utils.CameraWrapper;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("all")
public class TaskDialog extends Dialog {

    /**
     * Filled once in the constructor for this client. The adapter and the click handler both index
     * into this same list, so their positions always agree.
     */
    private final ArrayList<Tables.O_TASK> tasks = new ArrayList<>();
    private final String clientId;
    private LwAdapter lwAdapter;

    /**
     * Returns true as soon as one task lacks an execution id. An empty task list counts as nothing
     * pending and returns false.
     */
    public boolean isNotTasksDone()
    {
        if(tasks.size() == 0)
        {
            return false;
        }

        for(Tables.O_TASK task : tasks)
        {
            if(Global.isEmpty(task.N_EXECUTION_ID)) return true;
        }

        return false;
    }

    public TaskDialog(Context context, String client_id)
    {
        super(context);
        // The tasks are loaded before the dialog is shown, so isNotTasksDone and execute work
        // without the dialog ever being created.
        DataBaseHelper.getInstance().get_TASK_ARRAY(tasks, client_id);
        clientId = client_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.task_dialog_view);

        ListView listView = findViewById(R.id.list);
        listView.setAdapter(lwAdapter = new LwAdapter(getContext(), tasks));

        Button buttonCancel = (Button) findViewById(R.id.button_cancel);
        buttonCancel.setBackgroundColor(Global.getThemeColor());
        buttonCancel.setOnClickListener(v -> dismiss());
    }

    private class LwAdapter extends ArrayAdapter<Tables.O_TASK>
    {
        public LwAdapter(Context context, List<Tables.O_TASK> objects) {
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tables.O_TASK item = getItem(position);
            ViewHolder holder;
            if(convertView == null)
            {
                convertView = View.inflate(getContext(), R.layout.task_dialog_item, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
                holder.nameView = (TextView)convertView.findViewById(R.id.name);
                holder.descriptionView = (TextView)convertView.findViewById(R.id.description);
                holder.checkedView = (ImageView)convertView.findViewById(R.id.checked);
                convertView.setTag(holder);
            }
            else { holder = (ViewHolder) convertView.getTag(); }

            // The icon depends on the item, so it is set for recycled rows too
            switch (item.N_TO_DO)
            {
                // Codes 1 to 7 match the cases in constructIntent that open a screen. Other codes
                // set no icon here.
                case 1: holder.iconView.setImageResource(R.drawable.ic_order_context_menu); break;
                case 2: holder.iconView.setImageResource(R.drawable.ic_return_context_menu); break;
                case 3: holder.iconView.setImageResource(R.drawable.ic_cash_order_context_menu); break;
                case 4: holder.iconView.setImageResource(R.drawable.ic_storecheck_context_menu); break;
                case 5: holder.iconView.setImageResource(R.drawable.ic_question_context_menu); break;
                case 6: holder.iconView.setImageResource(R.drawable.ic_camera_take); break;
                case 7: holder.iconView.setImageResource(R.drawable.ic_shop_sniper); break;
            }

            holder.position = position; // Для onClick
            holder.nameView.setText(item.N_NAME);
            holder.descriptionView.setText(item.N_DESCRIPTION);

            // A task counts as done exactly when it has an execution id, the same test used by
            // isNotTasksDone and the click handler.
            if(Global.isEmpty(item.N_EXECUTION_ID))
            {
                holder.checkedView.setImageResource(R.drawable.ic_unchecked);
            }
            else
            {
                holder.checkedView.setImageResource(R.drawable.ic_checked);
            }

            // A new listener is attached on each bind. It finds the task through the holder's
            // position rather than a captured item.
            convertView.setOnClickListener(new OnTaskClickListener());

            return convertView;
        }
    }

    private static class ViewHolder
    {
        private TextView nameView;
        private TextView descriptionView;
        private ImageView iconView;
        private ImageView checkedView;
        private int position;
    }

    private class OnTaskClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v) {
            // The row's tag is its ViewHolder, whose position was updated on the last bind, so it
            // points at the task currently shown.
            ViewHolder holder = (ViewHolder) v.getTag();
            Tables.O_TASK task = tasks.get(holder.position);
            if(!Global.isEmpty(task.N_EXECUTION_ID))
            {
                Global.showToast(R.string.toast_already_done);
                // After 200 ms the row background is set to transparent.
                v.postDelayed(() -> v.setBackgroundColor(Color.TRANSPARENT), 200);
            }
            else
            {
                Intent intent = constructIntent(task);
                // Null comes back when case 0 has just recorded the task as done, or when the
                // questionnaire case found no questionnaires and already closed the dialog. The
                // refresh makes a new check mark appear.
                if(intent == null) // Выполнили таск без анкеты
                {
                    lwAdapter.notifyDataSetChanged();
                    return;
                }
                // An intent without a class means there is nothing to start here: a questionnaire
                // list took over, the questionnaire was not found, the map id matched no screen,
                // or the code had no case. The dialog just closes.
                if(intent.getComponent() == null)
                {
                    dismiss();
                    return;
                }
                // The row is highlighted first, and the activity starts and the dialog closes 200
                // ms later.
                v.setBackgroundColor(0xffaaaefe);
                v.postDelayed(() -> {
                    getContext().startActivity(intent);
                    dismiss();
                },200);
            }
        }
    }

    /**
     * Runs a single task the same way a row tap does, but without the list. It warns if the task
     * is already done, shows a done toast when constructIntent returns null, and starts the screen
     * only when the intent has a class. A null task just closes the dialog.
     */
    public void execute(Tables.O_TASK task)
    {
        if (task != null)
        {
            if(!Global.isEmpty(task.N_EXECUTION_ID))
            {
                Global.showToast(R.string.toast_already_done);
                return;
            }

            Intent intent = constructIntent(task);

            if(intent == null)
            {
                Global.showToast(R.string.toast_done);
            }
            else
            {
                if (intent.getComponent() != null)
                {
                    getContext().startActivity(intent);
                }
            }
        }
        // Closes the dialog only if it is on screen, so this also works when the dialog was never
        // shown.
        if(isShowing()) dismiss();
    }

    // Для таска тут настраиваются разные интенты
    private Intent constructIntent(Tables.O_TASK task)
    {
        // The client id is stamped onto the task before it is bundled, so the target screen
        // receives it inside the task extra.
        task.N_CLIENTID = clientId;
        Tables.O_ADDRESS address = DataBaseHelper.getInstance().get_ADRESSES(clientId);
        Tables.O_CLIENT client = DataBaseHelper.getInstance().get_OCLIENT_FOR_ID(clientId);
        Intent intent = new Intent();
        // The task is bundled before the switch, so in case 0 the execution id set below is not
        // part of this extra. That case discards the intent anyway.
        intent.putExtra("task", DataBaseHelper.getInstance().classToBungle(task));
        switch (task.N_TO_DO)
        {
            case 0: // Нет таска -> Помечаем, как выполнено
                // Stores the execution in the database with the fixed value 9 and keeps the
                // returned id on the task, so the row shows as checked after the refresh.
                task.N_EXECUTION_ID = DataBaseHelper.getInstance().set_TASK_EXECUTE(task, 9, clientId);
                return null;
            case 1: // Оформить заказ
                intent.setClass(getContext(), OrderView.class);
                intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
                intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                break;
            case 2: // Оформить возврат
                intent.setClass(getContext(), ReturnView.class);
                intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
                intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                break;
            case 3: // Оформить ПКО
                intent.setClass(getContext(), CashOrderView.class);
                intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                break;
            case 4: // Проверка магазина
                intent.setClass(getContext(), StorecheckView.class);
                intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
                intent.putExtra("parent", DataBaseHelper.getInstance().classToBungle(client));
                break;
            case 5: // Анкетирование
                if(Global.isEmpty(task.N_OBJECT_ID)) // Предложить выбрать анкету
                {
                    // Loads the questionnaires that are currently available.
                    ArrayList<Tables.O_QUESTION_TITLE> questions_titles = new ArrayList<>();
                    DataBaseHelper.getInstance().get_CURRENT_QUESTION_ARRAY(questions_titles);
                    if(questions_titles.size() == 0)
                    {
                        Global.showToast(R.string.text_no_content);
                        dismiss();
                        return null;
                    }
                    // Every candidate title gets the address text, the client's name and the
                    // address id, so the questionnaire screen knows where it is filled in.
                    for (Tables.O_QUESTION_TITLE forname : questions_titles) { forname.N_ADDRESS = address.N_ADDRESS; forname.N_PARENTNAME = client.N_NAME; forname.N_CLIENTID = address.N_ID; }
                    if (questions_titles.size() == 1)
                    {
                        intent.setClass(getContext(), QuestionView.class);
                        intent.putExtra("title", DataBaseHelper.getInstance().classToBungle(questions_titles.get(0)));
                    }
                    else if (questions_titles.size() > 1)
                    {
                        // With several titles the choice is deferred: the list dialog starts
                        // QuestionView itself when a title is picked, and this method returns an
                        // intent without a class, so the caller only closes the task dialog.
                        ListDialog listDialog = new ListDialog<Tables.O_QUESTION_TITLE>(getContext(), questions_titles, 2, false);
                        listDialog.setImageResourceId(R.drawable.ic_questions_black);
                        listDialog.setOnListItemSelectListener(element -> {
                            intent.setClass(getContext(), QuestionView.class);
                            intent.putExtra("title", DataBaseHelper.getInstance().classToBungle(element));
                            getContext().startActivity(intent);
                        });
                        listDialog.show();
                    }
                } else { // Сразу открыть конкретную анкету
                    // When no title is found for the object id, the intent gets no class and
                    // nothing is started.
                    Tables.O_QUESTION_TITLE m_title = DataBaseHelper.getInstance().get_O_QUESTION_TITLE(task.N_OBJECT_ID, "");
                    if(m_title != null)
                    {
                        m_title.N_ADDRESS = address.N_ADDRESS;
                        m_title.N_PARENTNAME = client.N_NAME;
                        m_title.N_CLIENTID = address.N_ID;
                        intent.setClass(getContext(), QuestionView.class);
                        intent.putExtra("title", DataBaseHelper.getInstance().classToBungle(m_title));
                    }
                }
                break;
            case 6: // Фотографии
                intent.setClass(getContext(), CameraWrapper.class);
                // The camera screen receives the address's parent id under the UUID key.
                intent.putExtra("UUID", address.N_PARENTID);
                break;
            case 7: // Установить координаты
                // Map id 0 picks the Yandex screen and 1 the Google screen. Any other id leaves
                // the intent without a class, so the dialog just closes.
                switch (Global.getUsesMapId())
                {
                    case 0 : intent.setClass(getContext(), ClientSetCoordsViewYandex.class); break;
                    case 1 : intent.setClass(getContext(), ClientSetCoordsViewGoogle.class); break;
                }
                intent.putExtra("client", DataBaseHelper.getInstance().classToBungle(client));
                intent.putExtra("address", DataBaseHelper.getInstance().classToBungle(address));
                break;
        }
        return intent;
    }
}
