/*
 * Shows and edits the user's list of blocked numbers. A background task fetches the list from the
 * server client, replaces the in-memory list, stores it in the local database and refreshes the
 * RecyclerView adapter. Adding and removing write to the database first and then call the service
 * use case on the scheduler plan's threads. Success updates the in-memory list and offers Undo;
 * failure offers Retry. Both run the same add or remove path again. The numbers list is shared by
 * the adapter, the selection checks and these callbacks, and changes to it are followed by
 * notifyDataSetChanged.
 */
package com.belronia.android.ui.block;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belronia.android.R;
import com.belronia.android.common.contact.ContactAccess;
import com.belronia.android.common.picture.ImageUtil;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.common.support.SchedulerPlan;
import com.belronia.android.data.BlockedNumberItem;
import com.belronia.android.data.ContactDetails;
import com.belronia.android.device.dialer.TelephonyUseCase;
import com.belronia.android.feature.AdsUseCase;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.server.endpoint.ServiceUseCase;
import com.belronia.android.server.endpoint.data.Status;
import com.belronia.android.storage.db.CADbAccess;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.JSONUtils;
import com.belronia.android.utils.PhoneUtils;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The blocked numbers screen.
 */
public class BlockedNumbersActivity extends BaseActivity {

    private EditText blockText;
    private View addNumber;
    private View deleteNumber;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Backing list for the adapter. It is rebuilt by the load task's onPostExecute and changed by
     * the block and unblock success callbacks.
     */
    private final List<BlockedNumberItem> numbers = new ArrayList<>();
    private NumbersAdapter numbersAdapter;
    /**
     * Last selection state seen by checkFab. It starts true so that the first checkFab, with
     * nothing selected, counts as a change and hides the delete button.
     */
    private boolean itemsSelected = true;

    /**
     * Local store of blocked numbers. It gets single numbers before each server call and the full
     * list after a successful load.
     */
    private CADbAccess CADbAccess;
    private AdsUseCase.Controller mAdController;

    private TelephonyUseCase telephonyUseCase;
    private PictureUseCase pictureUseCase;

    private ContactAccess contactAccess;
    private ServiceUseCase serviceUseCase;
    private SchedulerPlan schedulerPlan;

    @SuppressLint("StaticFieldLeak")
    private class LoadBlockedNumbersTask extends AsyncTask<Void, Void, JSONObject> {
        protected void onPreExecute() {
            swipeRefreshLayout.setRefreshing(true);
        }

        protected JSONObject doInBackground(Void... args) {
            try {
                BelroNiaClient client = BelroNiaClient.getInstance();
                return client.getBlockedNumbers();
            } catch (Throwable t) {
                getEvents().logError("Delete Blocked Number", t);
                return null;
            }
        }

        protected void onPostExecute(final JSONObject obj) {
            try {
                // The spinner is stopped first so it ends on every path, including the early
                // return and the catch.
                swipeRefreshLayout.setRefreshing(false);

                BelroNiaClient client = BelroNiaClient.getInstance();
                boolean success = client.isOK(obj);
                if (success) {
                    // Items are rebuilt from plain strings, so any selection flags on the old
                    // items are dropped with them.
                    numbers.clear();
                    final JSONArray objNumbers = obj.getJSONArray("numbers");
                    List<String> ns = JSONUtils.getStringList(objNumbers);
                    for (String n : ns) numbers.add(new BlockedNumberItem(n));

                    CADbAccess.storeBlockedNumbers(numbers);

                    numbersAdapter.notifyDataSetChanged();
                    // Re-evaluates the delete button because the rebuilt list may no longer hold
                    // selected items.
                    checkFab();
                } else if (obj == null){
                    UI.showSnackLong(BlockedNumbersActivity.this, getString(R.string.unable_to_connect), getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.startAsyncTask(BlockedNumbersActivity.this, new LoadBlockedNumbersTask());
                        }
                    });
                    return;
                }

                numbersAdapter.notifyDataSetChanged();
            } catch(Exception e) {
                getEvents().logError("Blocked Numbers Error", e);
            }
        }
    }

    /**
     * Called when the activity starts. This is where most initialization
     * should go: calling {@link #setContentView(int)} to inflate the
     * activity's UI, components and wiring events.
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UI.setCurrentActivity(this);
        applyLightThemeIfRequested();
        setContentView(R.layout.activity_blocked_numbers);

        // These dependencies must be set before the load task and the intent handling below use
        // them.
        this.telephonyUseCase = this.getBoundComponentRoot().getTelephonyUseCase();

        this.pictureUseCase = this.getBoundComponentRoot().getPictureUseCase();
        this.contactAccess = this.getBoundComponentRoot().getContactAccess();

        this.CADbAccess = this.getBoundComponentRoot().getDb();
        this.serviceUseCase = this.getBoundComponentRoot().getServiceUseCase();
        this.schedulerPlan = this.getBoundComponentRoot().getSchedulerPlan();

        // The banner ad controller arrives through the callback and is kept only so onDestroy can
        // release it.
        getAdUseCase().loadBannerAdIfRequired(this.findViewById(R.id.bannerAdView), this::onAdControllerReady);

        if (getSupportActionBar() != null) {
            UI.applyActionBar(getSupportActionBar(), true, -1);
            Drawable homeIcon = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.ic_outlined_keyboard_arrow_left_24px));
            DrawableCompat.setTint(homeIcon, ContextCompat.getColor(this, R.color.colorAccent));
            getSupportActionBar().setHomeAsUpIndicator(homeIcon);
        }
        setTitle(R.string.blocked_numbers);

        // Navigate
        findViewById(R.id.nav_home).setOnClickListener(this::onNavHomeClicked);

        // Blocked number entry
        blockText = findViewById(R.id.blockText);
        setupTextEdit();
        addNumber = findViewById(R.id.addNumber);
        addNumber.setOnClickListener(this::onAddNumberClicked);
        // Hidden until the text watcher sees input.
        addNumber.setVisibility(View.GONE);
        findViewById(R.id.contacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { selectContact(); }
        });

        // FAB for delete
        deleteNumber = findViewById(R.id.deleteNumber);
        deleteNumber.setVisibility(View.GONE);
        deleteNumber.setOnClickListener(this::onDeleteSelectedClicked);
        findViewById(R.id.fab).setVisibility(View.GONE);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this::reloadBlockedNumbers);

        numbersAdapter = new NumbersAdapter();
        RecyclerView listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(numbersAdapter);

        UI.configureTabletView(this, findViewById(R.id.listView), R.id.listView);

        // Starts the server fetch. The block or unblock request from the intent below runs
        // alongside it, so their results can arrive in either order.
        Utils.startAsyncTask(this, new LoadBlockedNumbersTask());

        // An incoming intent may ask to block or unblock one number. Block wins when both extras
        // are present.
        if (getIntent().hasExtra("block")) {
            addBlockedNumber(getIntent().getStringExtra("block"));
        } else if (getIntent().hasExtra("unblock")) {
            removeBlockedNumber(getIntent().getStringExtra("unblock"));
        }

        findViewById(R.id.unblockFab).setVisibility(View.GONE);
        // Runs after setup so the hidden delete button state is recorded in itemsSelected.
        checkFab();
    }

    /**
     * Returns Unit.INSTANCE to match the Kotlin function type the callback is passed as.
     */
    private Unit onAdControllerReady(AdsUseCase.Controller controller) {
        this.mAdController = controller;
        return Unit.INSTANCE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller may never have arrived, so it is null-checked.
        if (mAdController != null) {
            mAdController.onDestroy();
        }
    }

    private void onNavHomeClicked(View view) {
        finish();
    }

    private void setupTextEdit() {
        blockText.setOnFocusChangeListener(this::onBlockTextFocusChanged);
        blockText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        blockText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // NOP
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The add button follows the field: it is gone while Utils.isEmpty reports the
                // text empty, and visible otherwise.
                if (Utils.isEmpty(blockText.getText().toString())) addNumber.setVisibility(View.GONE);
                else addNumber.setVisibility(View.VISIBLE);
            }
        });
        // Enter on a key adds the number, while the editor action only hides the keyboard.
        blockText.setOnKeyListener(this::onBlockTextKey);
        blockText.setOnEditorActionListener(this::onBlockTextEditorAction);
    }

    private void onBlockTextFocusChanged(View v, boolean hasFocus) {
        blockText.setCursorVisible(hasFocus);
    }

    /**
     * Consumes every editor action and only hides the soft keyboard. Adding goes through the Enter
     * key listener or the add button.
     */
    private boolean onBlockTextEditorAction(TextView v, int action, KeyEvent event) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return true;
    }

    private boolean onBlockTextKey(View v, int keyCode, KeyEvent event) {
        // Acts only on ACTION_DOWN, so one Enter press adds once rather than again on key up.
        if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
            String blockTextValue = blockText.getText().toString().trim();
            // The Enter path trims before adding, while the add button passes the raw field text.
            // addBlockedNumbers trims again only for the database write.
            blockTextValue = PhoneUtils.INSTANCE.trim(blockTextValue);
            addBlockedNumber(blockTextValue);
            return true;
        }
        return false;
    }

    private void onAddNumberClicked(View view) {
        addBlockedNumber(blockText.getText().toString());
    }

    private void addBlockedNumber(final String blockNumber) {
        // Empty input gets a toast. Otherwise the number is wrapped in a one-item list for the
        // shared batch path.
        if (Utils.isEmpty(blockNumber)) {
            UI.showLongToast(this, R.string.invalid_number);
        } else {
            ArrayList<BlockedNumberItem> newList = new ArrayList<>();
            newList.add(new BlockedNumberItem(blockNumber));
            addBlockedNumbers(newList);
        }
    }

    private void addBlockedNumbers(final List<BlockedNumberItem> newNumbers) {
        // The spinner covers the request until the success or error callback turns it off.
        swipeRefreshLayout.setRefreshing(true);

        List<String> addNumbers = new ArrayList<>();
        // Each number goes to the database as PhoneUtils.trim of it, but to the server as given.
        for (BlockedNumberItem bn : newNumbers) {
            CADbAccess.addBlockedNumber(PhoneUtils.INSTANCE.trim(bn.getNumber()));
            addNumbers.add(bn.getNumber());
        }

        // The subscription is kept in compositeDisposable. The callbacks receive the same item
        // list so that Undo and Retry act on exactly these numbers.
        compositeDisposable.add(
                serviceUseCase.blockNumbers(addNumbers)
                .subscribeOn(schedulerPlan.getSubscribeWith())
                .observeOn(schedulerPlan.getObserveWith())
                .subscribe(status -> onNumbersBlocked(newNumbers, status)
                        , error -> onBlockError(newNumbers, error)));
    }

    private void onNumbersBlocked(List<BlockedNumberItem> newNumbers, Status status) throws Throwable {
        // Only numbers not already listed are added. contains relies on BlockedNumberItem.equals
        // to spot duplicates.
        for (BlockedNumberItem newNumber : newNumbers) {
            if (!numbers.contains(newNumber)) {
                numbers.add(newNumber);
            }
        }
        // Clearing the field also hides the add button through the text watcher.
        blockText.setText("");
        numbersAdapter.notifyDataSetChanged();

        // Undo unblocks exactly the numbers of this call by running removeBlockedNumbers on the
        // same list.
        UI.showSnackLong(BlockedNumbersActivity.this,
                getString(R.string.number_blocked),
                "Undo",
                view -> undoBlock(newNumbers, view));

        swipeRefreshLayout.setRefreshing(false);
    }

    private void onBlockError(List<BlockedNumberItem> newNumbers, Throwable error) throws Throwable {
        swipeRefreshLayout.setRefreshing(false);

        // Retry runs addBlockedNumbers again with the same list, which writes to the database
        // again before the new server call.
        UI.showSnackLong(BlockedNumbersActivity.this,
                getString(R.string.unable_to_connect),
                getString(R.string.retry),
                view -> retryBlock(newNumbers, view));
    }

    private void onDeleteSelectedClicked(View view) {
        List<BlockedNumberItem> selectedNumbers = getSelectedNumbers();
        // The delete button acts on every selected item in one batch; with none selected it only
        // shows a toast.
        if (selectedNumbers.size() == 0)
            UI.showShortToast(this, "There are no numbers selected");
        else
            removeBlockedNumbers(selectedNumbers);
    }

    private void removeBlockedNumber(BlockedNumberItem item) {
        ArrayList<BlockedNumberItem> newList = new ArrayList<>();
        newList.add(item);
        removeBlockedNumbers(newList);
    }

    private void removeBlockedNumber(final String blockNumber) {
        ArrayList<BlockedNumberItem> newList = new ArrayList<>();
        // Builds a fresh item from the string, so removal from numbers later depends on equals
        // matching the listed item.
        newList.add(new BlockedNumberItem(blockNumber));
        removeBlockedNumbers(newList);
    }

    /**
     * Mirrors addBlockedNumbers: the database removal uses the trimmed number it was stored with.
     */
    private void removeBlockedNumbers(final List<BlockedNumberItem> removedNumbers) {
        // The spinner stays on until onNumbersUnblocked or onUnblockError turns it off.
        swipeRefreshLayout.setRefreshing(true);

        List<String> removeNumbers = new ArrayList<>();
        for (BlockedNumberItem bn : removedNumbers) {
            CADbAccess.removeBlockedNumber(PhoneUtils.INSTANCE.trim(bn.getNumber()));
            removeNumbers.add(bn.getNumber());
        }

        compositeDisposable.add(
                serviceUseCase.unblockNumbers(removeNumbers)
                .subscribeOn(schedulerPlan.getSubscribeWith())
                .observeOn(schedulerPlan.getObserveWith())
                .subscribe(status -> {
                    onNumbersUnblocked(removedNumbers, status);
                }, error -> onUnblockError(removedNumbers, error)));
    }

    private void onNumbersUnblocked(List<BlockedNumberItem> removedNumbers, Status status) throws Throwable {
        for (BlockedNumberItem removedNumber : removedNumbers) {
            // remove(Object) drops the first equal element. checkFab follows because the removed
            // items may have been the selected ones.
            numbers.remove(removedNumber);
        }
        numbersAdapter.notifyDataSetChanged();
        checkFab();

        blockText.setText("");

        // Undo blocks the same numbers again through addBlockedNumbers.
        UI.showSnackLong(BlockedNumbersActivity.this,
                getString(R.string.number_unblocked),
                "Undo",
                view -> undoUnblock(removedNumbers, view));

        swipeRefreshLayout.setRefreshing(false);
    }

    private void onUnblockError(List<BlockedNumberItem> removedNumbers, Throwable error) throws Throwable {
        swipeRefreshLayout.setRefreshing(false);
        // Retry runs removeBlockedNumbers with the same list, including its database removal.
        UI.showSnackLong(BlockedNumbersActivity.this,
                getString(R.string.unable_to_connect),
                getString(R.string.retry),
                view -> retryUnblock(removedNumbers, view));
    }

    /**
     * The Undo and Retry handlers ignore the clicked view and rerun the opposite or same batch
     * path.
     */
    private void undoBlock(List<BlockedNumberItem> newNumbers, View view) {
        removeBlockedNumbers(newNumbers);
    }

    private void undoUnblock(List<BlockedNumberItem> removedNumbers, View view) {
        addBlockedNumbers(removedNumbers);
    }

    private void retryBlock(List<BlockedNumberItem> newNumbers, View view) {
        addBlockedNumbers(newNumbers);
    }

    private void retryUnblock(List<BlockedNumberItem> removedNumbers, View view) {
        removeBlockedNumbers(removedNumbers);
    }

    private void checkFab() {
        // Shows the delete button when any item is selected and hides it otherwise. Visibility is
        // touched only when the state differs from itemsSelected. For example, two selected items
        // with one deselected leave it visible, and deselecting the other hides it.
        boolean selected = false;
        for (BlockedNumberItem item : numbers) {
            if (item.isSelected()) {
                selected = true;
                break;
            }
        }

        if (selected != itemsSelected) {
            if (selected) {
                if (deleteNumber != null) deleteNumber.setVisibility(View.VISIBLE);
            } else {
                if (deleteNumber != null) deleteNumber.setVisibility(View.GONE);
            }
        }

        itemsSelected = selected;
    }

    private void onNumberDeleteClicked(BlockedNumberItem item, View v) {
        removeBlockedNumber(item);
    }

    /**
     * Appends dashes standing for missing digits, based on the national-number length of the
     * example number for the network country. Say the example has 10 digits and number has 7
     * characters. Then additionalChars is 3, the loop runs for a = 7 to 10 and appends four
     * dashes, giving "1234567(----)".
     */
    private String fillNumber(String number) {
        String countryCode;
        try {
            countryCode = telephonyUseCase.getNetworkCountry(false);
            PhoneNumberUtil phoneUtil = PhoneUtils.INSTANCE.getPhoneUtil();
            PhoneNumber example = phoneUtil.getExampleNumber(countryCode);
            int fullLength = String.valueOf(example.getNationalNumber()).length();
            int additionalChars = fullLength - number.length();
            if (additionalChars > 0) {
                number += "(";
                for (int a = fullLength - additionalChars; a <= fullLength; a++) {
                    number += "-";
                }
                number += ")";
            }
        } catch (Exception e) {
            // Any exception is logged and the number is returned as passed in. This includes
            // getExampleNumber returning null for an unsupported region, which fails at
            // getNationalNumber.
            Timber.w(e, "Error trying to fill number %s", number);
        }
        return number;
    }

    private void toggleNumberSelection(BlockedNumberItem item, View v) {
        // Notifying redraws the row icon, a check mark or the picture, and checkFab updates the
        // delete button.
        item.setSelected(!item.isSelected());
        numbersAdapter.notifyDataSetChanged();
        checkFab();
    }

    /**
     * Binds one row. A matched contact shows its name over the formatted number; otherwise only
     * the number is shown.
     */
    private void getNumberView(int position, final BlockedNumberItem item, NumbersAdapter.ViewHolder holder) {
        View view = holder.mainView;

        TextView numberText = view.findViewById(R.id.numberText);
        TextView nameText = view.findViewById(R.id.nameText);
        ImageView numberImage = view.findViewById(R.id.numberImage);
        ImageButton deleteButton = view.findViewById(R.id.numberDelete);

        ContactDetails details = contactAccess.queryContactDetails(item.getNumber());
        String name = null;
        if (details != null) name = details.getName();

        String number = Utils.getPrettyNumber(this, item.getNumber());

        // Without a contact name, the name line shows the number and numberText is hidden. The
        // dash padding from fillNumber is used only when getPrettyNumber left the number
        // unchanged.
        if (name == null) {
            String number2;

            if (number.equals(item.getNumber())) {
                number2 = fillNumber(number);
            } else {
                number2 = number;
            }

            UI.makeGone(numberText);
            nameText.setText(number2);
        } else {
            UI.makeVisible(numberText);
            nameText.setText(name);
            numberText.setText(number);
        }

        // Selected rows show a check mark in place of the contact picture.
        if(item.isSelected()) {
            numberImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_outlined_done_24px));
        } else {
            Bitmap image = pictureUseCase.getContactBitmap(item.getNumber(), true, false, ImageUtil.convertDiptoPix(this, 50.0F));
            if (image == null) {
                numberImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_outlined_block_24px));
                // The tint is set for the fallback icon and cleared for a photo, because recycled
                // rows may carry the other state.
                numberImage.setImageTintList(ColorStateList.valueOf(getColor(R.color.call_assistant)));
            } else {
                numberImage.setImageBitmap(image);
                numberImage.setImageTintList(null);
            }
        }

        // Listeners are set on every bind so that a recycled row acts on its current item.
        deleteButton.setOnClickListener(v -> onNumberDeleteClicked(item, v));
        numberImage.setOnClickListener(v -> toggleNumberSelection(item, v));
    }

    private List<BlockedNumberItem> getSelectedNumbers() {
        List<BlockedNumberItem> selectedNumbers = new ArrayList<>();
        for (BlockedNumberItem item : numbers) {
            if (item.isSelected()) {
                selectedNumbers.add(item);
            }
        }
        return selectedNumbers;
    }

    /**
     * Pull-to-refresh. Without a valid account token the spinner is stopped and no request is
     * made.
     */
    private void reloadBlockedNumbers() {
        getEvents().logEvent("blocked_numbers_refresh");

        if (!Utils.checkAccountToken(this)) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        Utils.startAsyncTask(BlockedNumbersActivity.this, new LoadBlockedNumbersTask());
    }

    @Override
    public void
    onActivityResult(int reqCode, int resultCode, final Intent data) {
        // Results that arrive while the screen is finishing are ignored.
        if (this.isFinishing()) return;

        if (resultCode == Activity.RESULT_OK) {
            // Request code 1 is the phone picker started by selectContact.
            if (reqCode == 1) {
                if (data != null) {
                    Timber.d("requestCode, resultCode, data ok");
                    Cursor cursor = null;

                    try {
                        Uri result = data.getData();
                        ContentResolver resolver = this.getContentResolver();

                        cursor = resolver.query(result, null, null, null, null);
                        if (cursor == null) {
                            UI.showLongToast(this, R.string.unable_select_number);
                            return;
                        }

                        cursor.moveToFirst();

                        Timber.d("Trying to retrieve the name and the number");
                        // The picked row's number is converted to international form and put in
                        // the entry field for the user to add. It is not blocked directly.
                        int indexNumber = cursor
                                .getColumnIndex(Phone.NUMBER);
                        String number = cursor.getString(indexNumber);
                        if (number == null) {
                            UI.showLongToast(this, R.string.unable_select_number);
                            return;
                        }

                        number = Utils.getInternationalNumber(this,
                                number);
                        blockText.setText(number);
                    } catch (Exception e) {
                        Timber.e(e, "onActivityResult");
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    // Handled results return here. Any other result, including request 1 with no
                    // data, goes to the superclass.
                    return;
                }
            }
        }

        super.onActivityResult(reqCode, resultCode, data);
    }

    public void selectContact() {
        try {
            // Opens the phone picker. A failure, such as no app handling ACTION_PICK, is only
            // logged.
            final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            Timber.e(e, "Invite contacts error");
        }
    }

    /**
     * Always shows at least one row. An empty list reports one item of view type 0, the
     * empty-state layout; otherwise there is one type 1 row per number.
     */
    public class NumbersAdapter extends RecyclerView.Adapter<NumbersAdapter.ViewHolder> {
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public NumbersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0) {
                view = getLayoutInflater().inflate(R.layout.numbers_empty, parent, false);
                return new NumbersAdapter.ViewHolder(view);
            }

            view = getLayoutInflater().inflate(R.layout.number_blocked_item, parent, false);
            return new NumbersAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(NumbersAdapter.ViewHolder holder, int position) {
            // The size check skips the empty-state row at position 0. Exceptions from binding are
            // printed so one bad row does not stop the others.
            if (numbers.size() > position) {
                if (getItemViewType(position) == 1) {
                    try {
                        final BlockedNumberItem numberItem = numbers.get(position);
                        getNumberView(position, numberItem, holder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends on the whole list, not the position, so every row is type 1
            // once any number exists.
            return !numbers.isEmpty() ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return Math.max(1, numbers.size());
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mainView;

            public ViewHolder(View v) {
                super(v);
                mainView = v;
            }
        }
    }
}
