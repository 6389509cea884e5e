/*
 * Shows report rows for one question at a time, either as a pie chart with a detail line or as a
 * list, with the question chosen from a spinner. The constructor derives the distinct question
 * names from the rows. On each spinner choice, fillAnswers refills answers, which the list adapter
 * shares, with that question's rows. setPieSegments then rebuilds the chart, stores each answer's
 * color and highlights one segment, and setPieHistory shows that answer's details. Because
 * setPieHistory relies on the stored colors, the two are called in that order, and tapping a
 * segment repeats both for the tapped answer.
 */
package com.minedor.mobilesales.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.PieRenderer;
import com.androidplot.pie.Segment;
import com.androidplot.pie.SegmentFormatter;
import com.minedor.mobilesales.Global;
import com.minedor.mobilesales.R;
import com.minedor.mobilesales.database.Tables;
import com.minedor.utils.ItemSpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportDialog extends Dialog {

    private ListView lw;
    private LwAdapter lwAdapter;
    private Spinner questionSpinner;
    private PieChart pie;
    private TextView historyValue;
    private TextView historyColor;
    private TextView historyDescription;
    private RelativeLayout pieHolder;
    
    private final String title;
    private final ArrayList<Tables.O_BASE_INFO_REPORT> values;
    private final ArrayList<Tables.O_BASE_INFO_REPORT> answers = new ArrayList<>();
    /**
     * Holds the distinct N_NAME values in order of first appearance. answers is refilled in place,
     * so the adapter built over it sees every change.
     */
    private final ArrayList<String> questions = new ArrayList<>();

    public ReportDialog(Context context, ArrayList<Tables.O_BASE_INFO_REPORT> array, String title) {
        super(context);
        // Example: rows named A, B, A, C give the questions A, B, C. Since every question comes
        // from some row, fillAnswers never leaves answers empty for a spinner choice, which
        // setPieHistory(0) relies on.
        for (Tables.O_BASE_INFO_REPORT report: array) {
            if(!questions.contains(report.N_NAME)) {
                questions.add(report.N_NAME);
            }
        }
        this.values = array;
        this.title = title;
    }


    @Override
    public void show() {
        // Stretches the window to full width, with height fitting the content, once super.show has
        // created and shown it.
        super.show();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Matches with equals on N_NAME, keeping every row of the chosen question in the order it has
     * in values.
     */
    private void fillAnswers(String name) {
        answers.clear();
        for (Tables.O_BASE_INFO_REPORT report :values) {
            if (name.equals(report.N_NAME)) {
                answers.add(report);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.report_dialog_view);

        historyColor = findViewById(R.id.history_color);
        historyDescription = findViewById(R.id.history_description);
        historyValue = findViewById(R.id.history_value);
        pieHolder = findViewById(R.id.pie_holder);

        questionSpinner = findViewById(R.id.question_spinner);
        ItemSpinnerAdapter adapter = new ItemSpinnerAdapter(getContext(), questions);
        adapter.setPaddingDip(5);
        adapter.setMinLines(2);
        adapter.disableShadowLayer();
        adapter.setTextSize(getContext().getResources().getDimension(R.dimen.upper_text16));
        questionSpinner.setAdapter(adapter);
        questionSpinner.setSelection(0);
        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads the question from the spinner, rebuilds answers, highlights the first
                // answer in both the chart and the detail line, then refreshes the list from the
                // same answers.
                fillAnswers((String) questionSpinner.getSelectedItem());
                setPieSegments(0);
                setPieHistory(0);
                lwAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        pie = findViewById(R.id.pie);
        Paint bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(Color.WHITE);
        pie.setBackgroundPaint(bgPaint);
        pie.setBorderPaint(bgPaint);
        pie.setBorderStyle(PieChart.BorderStyle.NONE, 0f, 0f);
        // Maps a touch inside the pie to its segment. Segment titles hold the 1-based answer
        // number, so title 3 becomes index 2. Touches outside the widget or outside any segment
        // are ignored, and returning false leaves the event unconsumed.
        pie.setOnTouchListener((v, event) -> {
            PointF click = new PointF(event.getX(), event.getY());
            if (!pie.getPieWidget().containsPoint(click)) {
                return false;
            }
            Segment segment = pie.getRenderer(PieRenderer.class).getContainingSegment(click);
            if(segment == null){
                return false;
            }
            Integer position = Integer.parseInt(segment.getTitle());
            position --;
            setPieSegments(position);
            setPieHistory(position);
            v.performClick();
            return false;
        });
        lw = findViewById(R.id.history_list);
        lwAdapter = new LwAdapter(getContext(), answers);
        lw.setAdapter(lwAdapter);
        lw.setVisibility(View.GONE);

        final TextView name = findViewById(R.id.name);
        name.setText(title);
        // The list starts hidden. The selector swaps it with the pie holder and sets its own icon
        // to the view not currently shown.
        findViewById(R.id.selector).setOnClickListener(view -> {
            final ImageView iv = (ImageView) view;
            if(lw.getVisibility() == View.VISIBLE) {
                lw.setVisibility(View.GONE);
                pieHolder.setVisibility(View.VISIBLE);
                iv.setImageResource(R.drawable.ic_list);
            } else {
                lw.setVisibility(View.VISIBLE);
                pieHolder.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.ic_pie);
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(view -> dismiss());
    }

    @SuppressLint("SetTextI18n")
    private void setPieHistory(final int position) {
        // position is the zero-based index into answers. The displayed number is position plus
        // one, matching the segment titles.
        final Tables.O_BASE_INFO_REPORT report = answers.get(position);
        String description = report.N_DESCRIPTION;
        // A description holding the literal true or false is shown as the localized yes or no. Any
        // other text is shown unchanged.
        if(description.equals("true")) {
            description = Global.getResourceString(R.string.yes);
        } else if (description.equals("false")) {
            description = Global.getResourceString(R.string.no);
        }
        // N_COLOR is written by setPieSegments, so this must run after it for the swatch to match
        // the segment.
        historyColor.setBackgroundColor(report.N_COLOR);
        historyColor.setText("" + (position + 1));
        historyDescription.setText(description);
        historyValue.setText("" + report.N_VALUE);
    }

    private void setPieSegments(int position) {
        // Starts from an empty chart, so each call replaces all segments instead of adding to the
        // previous ones.
        pie.clear();
        final ArrayList<Integer> colors = Global.getColors();
        int colorPosition = 0;
        for (Tables.O_BASE_INFO_REPORT report : answers) {
            // indexOf gives the answer's position in answers. One plus that is the segment title
            // that the touch handler parses back.
            final String numericTitle = "" + (answers.indexOf(report) + 1);
            // Stores the color on the report itself, where the list rows and setPieHistory read it
            // later.
            report.N_COLOR = colors.get(colorPosition);
            if(position == answers.indexOf(report)) {
                // The highlighted segment is first built from the fixed highlight color, with a
                // white label.
                final SegmentFormatter sf = new SegmentFormatter(0xFFF78810, 0xFFF78810);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                paint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.very_big_text));
                sf.setLabelPaint(paint);
                pie.addSeries(new Segment(numericTitle, report.N_VALUE), sf);
                // After 200 ms, the captured formatter switches the highlighted segment to its own
                // fill color with a 10 px edge in the highlight color, and the chart is redrawn.
                pie.postDelayed(() -> {
                    Paint fillPaint = new Paint();
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setColor(report.N_COLOR);
                    sf.setFillPaint(fillPaint);
                    Paint strokePaint = new Paint();
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeWidth(10);
                    strokePaint.setColor(0xFFF78810);
                    strokePaint.setAntiAlias(true);
                    sf.setInnerEdgePaint(strokePaint);
                    sf.setOuterEdgePaint(strokePaint);
                    sf.setRadialEdgePaint(strokePaint);
                    pie.redraw();
                }, 200);
            } else {
                // Every other segment gets its own fill color, 10 px white edges and white labels
                // of the same text size.
                SegmentFormatter sf = new SegmentFormatter();
                Paint fillPaint = new Paint();
                fillPaint.setAntiAlias(true);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(report.N_COLOR);
                sf.setFillPaint(fillPaint);
                Paint strokePaint = new Paint();
                strokePaint.setAntiAlias(true);
                strokePaint.setStrokeWidth(10);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(0xFFFFFFFF);
                sf.setInnerEdgePaint(strokePaint);
                sf.setOuterEdgePaint(strokePaint);
                sf.setRadialEdgePaint(strokePaint);
                Paint textPaint = new Paint();
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(0xFFFFFFFF);
                textPaint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.very_big_text));
                sf.setLabelPaint(textPaint);
                pie.addSeries(new Segment(numericTitle, report.N_VALUE), sf);
            }
            // Example: with five colors, answers 1 and 6 both use colors.get(0).
            colorPosition ++;
            // wrap around when there are more answers than colors
            if (colorPosition >= colors.size()) {
                colorPosition = 0;
            }
        }
        PieRenderer renderer = pie.getRenderer(PieRenderer.class);
        if (renderer != null) {
            // A donut size of 0 percent draws a solid pie with no hole. The step is skipped when
            // no PieRenderer is returned.
            renderer.setDonutSize(0, PieRenderer.DonutMode.PERCENT);
        }
        pie.redraw();
    }

    /**
     * A non-static inner class, because each row numbers itself by its index in the enclosing
     * answers list.
     */
    @SuppressLint("SetTextI18n")
    private class LwAdapter extends ArrayAdapter<Tables.O_BASE_INFO_REPORT> {

        public LwAdapter(Context context, List<Tables.O_BASE_INFO_REPORT> objects) {
            super(context, 0, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Tables.O_BASE_INFO_REPORT report = getItem(position);
            ViewHolder vh;
            if(convertView == null) {
                convertView = View.inflate(getContext(), R.layout.report_dialog_history_item, null);
                vh = new ViewHolder();
                vh.colorView = convertView.findViewById(R.id.color);
                vh.valueText = convertView.findViewById(R.id.value);
                vh.descriptionText = convertView.findViewById(R.id.description);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // The row number comes from answers.indexOf, giving the same 1-based number as the
            // matching pie segment.
            vh.colorView.setText("" + (answers.indexOf(report) + 1));
            vh.colorView.setBackgroundColor(report.N_COLOR);
            vh.valueText.setText("" + report.N_VALUE);
            // Uses the same true/false mapping as setPieHistory, so the list and the detail line
            // show the same wording.
            String description = report.N_DESCRIPTION;
            if(description.equals("true")) {
                description = Global.getResourceString(R.string.yes);
            } else if (description.equals("false")) {
                description = Global.getResourceString(R.string.no);
            }
            vh.descriptionText.setText(description);
            return convertView;
        }
    }
    private static class ViewHolder {
        public TextView colorView;
        public TextView valueText;
        public TextView descriptionText;
    }
}
