/*
 * Shows an inverter's rating settings and firmware answers on a tab. A background thread started
 * from onCreateView reads four answer strings from MainActivity once a second. The first time each
 * one is non-null, it posts that answer's parse to the main thread, marks it as done and refreshes
 * the options menu. The QPIRI answer is split into fields and rendered as labelled HTML in tvInfo.
 * The other three answers each append a short entry to one shared builder, which is shown in
 * tvInverterInfo. The update action clears the answers in MainActivity and the flags here, so the
 * loop shows new answers once MainActivity has them again. onDestroyView interrupts the thread.
 */
package telrivia.suninpocket.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @info Это класс вывода информации об резульатах запросов QPIRI QPI QVFW c инвертора 
 */
public class InfoFragment extends Fragment{

    /**
     * Latest answers copied from MainActivity by the polling thread; each is null while
     * MainActivity holds none.
     */
    private String mQPIRI;
    private String mQPI;
    private String mQVFW;
    private String mQVFW2;
    /**
     * Collects the V, MF and AF entries in the order their parses run. It is re-rendered in full
     * after each append, and emptied only by init and the update action.
     */
    private StringBuilder buiderInverterInfo;
    private boolean done = false;
    /**
     * Each flag turns true as soon as that answer's parse is posted, so it is posted only once per
     * view or update. onPrepareOptionsMenu reads these flags.
     */
    private boolean haveQPIRI = false;
    private boolean haveQPI = false;
    private boolean haveQVFW = false;
    private boolean haveQVFW2 = false;
    private TextView tvInfo;
    private TextView tvInverterInfo;
    private MainActivity mainActivity;
    private ProgressDialog progressDialog;
    /**
     * Polling thread started by getQPIRI and interrupted by onDestroyView.
     */
    private Thread thread;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the menu callbacks at the end of the class are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_info, container, false);

        // init must come first: the thread started next uses mainActivity, the two TextViews, the
        // builder and progressDialog.
        init(view);
        getQPIRI();

        return view;
    }

    private void init(View view){

        mainActivity = (MainActivity) getActivity();
        // Shown by viewProgressDialog and dismissed by every posted parse, so the first answer to
        // arrive after an update closes it.
        progressDialog = new ProgressDialog(getContext());

        tvInfo = (TextView) view.findViewById(R.id.tvInfo);
        tvInverterInfo = (TextView) view.findViewById(R.id.tvInverterInfo);

        buiderInverterInfo = new StringBuilder();
        // A new view starts empty, so every answer is shown on it again.
        haveQPIRI = haveQPI = haveQVFW = haveQVFW2 = false;

    }

    /**
     * Cancelable, so the user can close it with back if no answer arrives.
     */
    public void viewProgressDialog (String string){

        progressDialog.setMessage(string);
        progressDialog.setCancelable(true);
        progressDialog.show();

    }

    private void getQPIRI(){

        // Created on the thread that runs onCreateView, so the runnables posted from the polling
        // thread run on that thread, where the views can be updated.
        final Handler handler = new Handler();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // keeps polling so that a later update request is picked up again, until
                // onDestroyView interrupts it
                while (!Thread.currentThread().isInterrupted()) {
                    // Once all four answers have been posted, a pass only sleeps, until the update
                    // action clears the flags.
                    if (!haveQPIRI || !haveQPI || !haveQVFW || !haveQVFW2){

                        mQPIRI = mainActivity.getmQPIRI();
                        mQPI = mainActivity.getmQPI();
                        mQVFW = mainActivity.getmQVFW();
                        mQVFW2 = mainActivity.getmQVFW2();

                        // Each posted parse takes the answer read here: a disconnect may null the
                        // fields before it runs.
                        if (!haveQPIRI & mQPIRI != null){
                            final String qpiri = mQPIRI;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    parseQPIRI(qpiri);
                                    progressDialog.dismiss();
                                }
                            });
                            // The flag is set when the parse is posted, not when it runs, so the
                            // next pass a second later cannot post the same answer twice.
                            haveQPIRI = true;
                            // Makes onPrepareOptionsMenu run again, so item 3 becomes visible once
                            // any answer is shown.
                            getActivity().invalidateOptionsMenu();
                        }

                        if (!haveQPI & mQPI != null){
                            final String qpi = mQPI;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    parseQPI(qpi);
                                    progressDialog.dismiss();
                                }
                            });
                            haveQPI = true;
                            getActivity().invalidateOptionsMenu();
                        }

                        if (!haveQVFW & mQVFW != null){
                            final String qvfw = mQVFW;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    parseQVFW(qvfw);
                                    progressDialog.dismiss();
                                }
                            });
                            haveQVFW = true;
                            getActivity().invalidateOptionsMenu();
                        }

                        if (!haveQVFW2 & mQVFW2 != null){
                            final String qvfw2 = mQVFW2;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    parseQVFW2(qvfw2);
                                    progressDialog.dismiss();
                                }
                            });
                            haveQVFW2 = true;
                            getActivity().invalidateOptionsMenu();
                        }
                    }

                    try {
                        // One-second poll interval; this is the longest delay before a newly
                        // arrived answer is shown.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Sleep clears the interrupt status when it throws. Setting it again lets
                        // the while condition see it and end the loop.
                        Thread.currentThread().interrupt();
                    }

                }
            }
        });

        thread.start();
    }

    /**
     * Drops the first two characters and shows the rest unparsed: "xy1.2" adds "<b>V
     * </b>1.2&nbsp;". A string of one character or none throws here, and the catch only prints it,
     * so nothing is added.
     */
    public void parseQPI(String data){

        try {
            buiderInverterInfo.append("<b>V </b>").append(data.substring(2)).append("&nbsp;");
            Spanned spannedText = Html.fromHtml(buiderInverterInfo.toString());
            tvInverterInfo.setText(spannedText);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
    }

    /**
     * Takes everything after the first ':' and reads it as a float, so leading zeros go.
     * "VERFW:00072.70" becomes "MF 72.7". With no ':', indexOf gives -1, so the whole string is
     * parsed. If the text is not a number, parseFloat throws, the catch prints the error and
     * nothing is appended.
     */
    public void parseQVFW(String data){

        try {
            String s = data.substring(data.indexOf(":") + 1);
            // The entry is added to the shared builder and the whole builder is rendered again, so
            // earlier V or AF entries stay on screen.
            buiderInverterInfo.append("<b>MF </b>").append(Float.parseFloat(s)).append("&nbsp;");
            Spanned spannedText = Html.fromHtml(buiderInverterInfo.toString());
            tvInverterInfo.setText(spannedText);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the AF entry the same way parseQVFW builds MF, appending it to the same builder.
     */
    public void parseQVFW2(String data){

        try {
            // Same ':' rule as in parseQVFW, so "VERFW2:00000.31" shows as 0.31.
            String s = data.substring(data.indexOf(":")+1);

            buiderInverterInfo.append("<b>AF </b>").append(Float.parseFloat(s)).append("&nbsp;");
            Spanned spannedText = Html.fromHtml(buiderInverterInfo.toString());
            tvInverterInfo.setText(spannedText);
        }catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    /**
     * Reads fields by fixed position after splitting on single spaces. Fields 0–11, 13, 14, 18 and
     * 22 are printed as they are, with a unit. The other fields are codes matched against known
     * strings. If the answer has too few fields, get throws, the catch prints it and tvInfo keeps
     * its old text, because setText runs only at the end.
     */
    private void parseQPIRI(String qpiri){

        try {
            StringBuilder builder = new StringBuilder();
            List<String> listQPIRI = new ArrayList<>();
            // Splitting on one space means a double space produces an empty field and shifts every
            // later position by one.
            listQPIRI.addAll(Arrays.asList(qpiri.split(" ")));

            builder.append("<b>").append(getString(R.string.grid_rating_voltage)).append("</b>").append(listQPIRI.get(0)).append("Vac").append("<br>");
            builder.append("<b>").append(getString(R.string.grid_rating_current)).append("</b>").append(listQPIRI.get(1)).append("Aac").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.ac_out_rating_voltage)).append("</b>").append(listQPIRI.get(2)).append("Vac").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.ac_out_rating_frequency)).append("</b>").append(listQPIRI.get(3)).append("Hz").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.ac_out_rating_current)).append("</b>").append(listQPIRI.get(4)).append("Aac").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.ac_out_rating_apparent_power)).append("</b>").append(listQPIRI.get(5)).append("VA").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.ac_out_rating_active_power)).append("</b>").append(listQPIRI.get(6)).append("W").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.bat_rating_voltage)).append("</b>").append(listQPIRI.get(7)).append("Vdc").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.bat_recharge_voltage)).append("</b>").append(listQPIRI.get(8)).append("Vdc").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.bat_under_voltage)).append("</b>").append(listQPIRI.get(9)).append("Vdc").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.bat_bulk_voltage)).append("</b>").append(listQPIRI.get(10)).append("Vdc").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.bat_float_voltage)).append("</b>").append(listQPIRI.get(11)).append("Vdc").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.battery_type)).append("</b>");

            // For each code switch, an unmatched code adds no value and no "<br>", so the next
            // label runs on in the same line.
            switch (listQPIRI.get(12)){
                case "0" : builder.append(mainActivity.getString(R.string.agm)).append("<br>");
                    break;
                case "1" : builder.append(mainActivity.getString(R.string.flooded)).append("<br>");
                    break;
                case "2" : builder.append(mainActivity.getString(R.string.user)).append("<br>");
                    break;
            }

            builder.append("<b>").append(mainActivity.getString(R.string.cur_max_ac_charging_current)).append("</b>").append(listQPIRI.get(13)).append("A").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.cur_max_charging_current)).append("</b>").append(listQPIRI.get(14)).append("A").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.input_voltage_range)).append("</b>");

            // Only codes "0" and "1" are known here.
            switch (listQPIRI.get(15)){
                case "0" : builder.append(mainActivity.getString(R.string.appliance)).append("<br>");
                    break;
                case "1" : builder.append(mainActivity.getString(R.string.ups)).append("<br>");
                    break;
            }

            builder.append("<b>").append(mainActivity.getString(R.string.out_source_priority)).append("</b>");

            // Same known codes as the charging priority below for "0" and "1", but "2" maps to a
            // different label.
            switch (listQPIRI.get(16)){
                case "0" : builder.append(mainActivity.getString(R.string.utility_first)).append("<br>");
                    break;
                case "1" : builder.append(mainActivity.getString(R.string.solar_first)).append("<br>");
                    break;
                case "2" : builder.append(mainActivity.getString(R.string.sbu_first)).append("<br>");
                    break;
            }

            builder.append("<b>").append(mainActivity.getString(R.string.charging_source_priority)).append("</b>");

            // The only switch with four known codes, "0" to "3".
            switch (listQPIRI.get(17)){
                case "0" : builder.append(mainActivity.getString(R.string.utility_first)).append("<br>");
                    break;
                case "1" : builder.append(mainActivity.getString(R.string.solar_first)).append("<br>");
                    break;
                case "2" : builder.append(mainActivity.getString(R.string.solar_utility)).append("<br>");
                    break;
                case "3" : builder.append(mainActivity.getString(R.string.only_solar)).append("<br>");
                    break;
            }

            builder.append("<b>").append(mainActivity.getString(R.string.parallel_max)).append("</b>").append(listQPIRI.get(18)).append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.machine_type)).append("</b>");

            // Two-character codes; a value such as "1" would not match "01".
            switch (listQPIRI.get(19)){
                case "00" : builder.append(mainActivity.getString(R.string.grid_tie)).append("<br>");
                    break;
                case "01" : builder.append(mainActivity.getString(R.string.off_grid)).append("<br>");
                    break;
                case "10" : builder.append(mainActivity.getString(R.string.hybrid)).append("<br>");
                    break;
            }

            builder.append("<b>").append(mainActivity.getString(R.string.topology)).append("</b>");

            switch (listQPIRI.get(20)){
                case "0" : builder.append(mainActivity.getString(R.string.transformerless)).append("<br>");
                    break;
                case "1" : builder.append(mainActivity.getString(R.string.transformer)).append("<br>");
                    break;
            }

            builder.append("<b>").append(mainActivity.getString(R.string.output_mode)).append("</b>");

            // Codes "00" to "04" are matched as strings, with the leading zero.
            switch (listQPIRI.get(21)){
                case "00" : builder.append(mainActivity.getString(R.string.single_machine)).append("<br>");
                    break;
                case "01" : builder.append(mainActivity.getString(R.string.parallel_out)).append("<br>");
                    break;
                case "02" : builder.append(mainActivity.getString(R.string.phase_one)).append("<br>");
                    break;
                case "03" : builder.append(mainActivity.getString(R.string.phase_two)).append("<br>");
                    break;
                case "04" : builder.append(mainActivity.getString(R.string.phare_three)).append("<br>");
                    break;
            }

            builder.append("<b>").append(mainActivity.getString(R.string.bat_redischarge_voltage)).append("</b>").append(listQPIRI.get(22)).append("Vdc").append("<br>");
            builder.append("<b>").append(mainActivity.getString(R.string.pv_ok_condition_parallel)).append("</b>");

            switch (listQPIRI.get(23)){
                case "0" : builder.append(mainActivity.getString(R.string.one_unit_inverter_connect_pv)).append("<br>");
                    break;
                case "1" : builder.append(mainActivity.getString(R.string.all_inverters_connect_pv)).append("<br>");
                    break;
            }

            builder.append("<b>").append(mainActivity.getString(R.string.balance_energy_jv)).append("</b>");

            // The last entry ends without "<br>", since nothing follows it.
            switch (listQPIRI.get(24)){
                case "0" : builder.append(mainActivity.getString(R.string.disabled));
                    break;
                case "1" : builder.append(mainActivity.getString(R.string.enabled));
                    break;
            }

            // Html.fromHtml turns the b and br tags into styled text. The whole text of tvInfo is
            // replaced, not appended to.
            Spanned spannedText = Html.fromHtml(builder.toString());
            tvInfo.setText(spannedText);

        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the polling loop, either at its next check or by interrupting its sleep.
        thread.interrupt();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_tab_info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Item at index 3 stays hidden until at least one answer has been posted. After the update
        // action clears all four flags, it is hidden again.
        if (!haveQPIRI & !haveQPI & !haveQVFW & !haveQVFW2){
            menu.getItem(3).setVisible(false);
        }else {
            menu.getItem(3).setVisible(true);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Clears MainActivity's answer strings and its is* flags, then the flags here, so the
            // polling loop reads again from scratch. The builder is emptied so new entries don't
            // follow the old ones. The old text stays on screen until new answers are parsed.
            case R.id.action_update:
                viewProgressDialog(getString(R.string.update_info));
                mainActivity.mQPIRI = null;
                mainActivity.mQPI = null;
                mainActivity.mQVFW = null;
                mainActivity.mQVFW2 = null;
                mainActivity.isQPIRI = false;
                mainActivity.isQPI = false;
                mainActivity.isQVFW = false;
                mainActivity.isQVFW2 = false;
                haveQPIRI = false;
                haveQPI = false;
                haveQVFW = false;
                haveQVFW2 = false;
                buiderInverterInfo.setLength(0);
                getActivity().invalidateOptionsMenu();
                break;
        }

        // The update item is handled above, but the result of super is still returned for it and
        // every other item.
        return super.onOptionsItemSelected(item);
    }
}
