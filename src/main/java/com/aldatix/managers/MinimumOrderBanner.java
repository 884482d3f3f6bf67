/*
 * Shows a floating progress banner over the current Activity that tracks how far the basket total
 * has come toward the selected customer's minimum order amount. A single shared instance is bound
 * to the last Activity passed to getInstance. updateReceiverRegistration then registers it for
 * basket-update and customer-selected broadcasts and loads the minimum amount. Each basket
 * broadcast runs refreshProgress, which builds the view on first use, animates the bar and shows
 * it. Until the view exists, refreshProgress must run before tickHide. A Handler-driven countdown
 * hides the banner again two to four seconds after the last update.
 */
package com.aldatix.managers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.aldatix.models.Customer;
import com.aldatix.models.SalesHeader;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.views.OrderLimitProgressView;

public class MinimumOrderBanner extends BroadcastReceiver {

    /**
     * Shared across Activities; getInstance rebinds it rather than creating a new one per screen.
     */
    private static MinimumOrderBanner instance = null;
    /**
     * Either null or this object; non-null means it is currently registered with the stored
     * context.
     */
    private BroadcastReceiver registeredReceiver;
    Context context;

    float progress;
    double minimumOrderAmount;
    OrderLimitProgressView progressView;
    /**
     * Number of 2-second ticks still to pass before the banner hides, kept between 0 and 2 by
     * refreshProgress.
     */
    int hideCountdown;
    private Handler handler = new Handler();
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            tickHide();
        }
    };

    /**
     * Assumes BasketManager.getSalesHeader returns a header; a null basket would throw here.
     */
    private double getBasketAmount(){
        SalesHeader basket = BasketManager.getSalesHeader();
        return basket.amount;
    }

    /**
     * The banner follows the Activity passed last: it is built anew in its window and registered
     * with it. It must be an Activity, since ensureView casts it to one.
     */
    public static MinimumOrderBanner getInstance(Context context){
        if (instance == null){
            instance =  new MinimumOrderBanner();
        }
        // Compared by reference, so passing a different Activity rebinds the banner to it.
        if (instance.context != context){
            if (instance.registeredReceiver != null) {
                try {
                    instance.context.unregisterReceiver(instance.registeredReceiver);
                } catch (IllegalArgumentException destroyed) {
                    // A destroyed Activity has already dropped its receivers.
                }
            }
            // A pending hide tick would act on the old view, which is dropped just below, so it is
            // cancelled first.
            instance.handler.removeCallbacks(instance.hideRunnable);
            instance.context = context;
            // The old view belongs to the previous window; ensureView builds a fresh one for the
            // new Activity.
            instance.progressView = null;
            instance.registeredReceiver = null;
        }

        return instance;
    }

    /**
     * Builds the banner once and adds it to the Activity's decor view, hidden until
     * refreshProgress shows it with the selected customer's minimum amount.
     */
    private void ensureView(){

        if (progressView == null){

            // Created only once per bound Activity, since getInstance resets progressView to null
            // on each switch.
            progressView = new OrderLimitProgressView(context);
            progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap forces the countdown to zero so tickHide hides the banner at once
                    // instead of waiting.
                    hideCountdown = 0;
                    tickHide();
                }
            });

            ViewGroup decor = (ViewGroup) ((Activity)context).getWindow().getDecorView();

            // Starts hidden; only refreshProgress makes it visible.
            progressView.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams layoutParameter = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressView.setLayoutParams(layoutParameter);

            decor.addView(progressView);
        }
    }
    /**
     * Used on customer change to reset the stored start point; for example, a basket of 30 and a
     * minimum of 50 gives 0.6, and a basket of 80 gives 1.5, capped to 1.0.
     */
    private void updateProgressRatio(){
        double newRatio = getBasketAmount() / minimumOrderAmount;
        progress = (float)Math.min(newRatio, 1.0);
    }

    // Hides the banner once the countdown has run out, otherwise waits another 2 seconds
    public void tickHide(){

        // For example, one refresh raises the countdown from 0 to 1, so the first tick hides the
        // banner after 2 seconds. Two quick refreshes give 2, so the first tick lowers it to 1 and
        // reposts, and the second tick hides it after 4 seconds.
        if (this.hideCountdown <= 1) {
            progressView.setVisibility(View.GONE);
        } else {
            this.hideCountdown -= 1;

            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 2000);
        }
    }

    /**
     * Call after getInstance. This does nothing if no customer is selected, so both the
     * registration and the stored minimum stay as they were.
     */
    public void updateReceiverRegistration(){

        if (this.context != null) {

            Customer selectedCustomer = AppUtils.getSelectedCustomer();
            if (selectedCustomer != null) {

                if (AppUtils.getAppSetting().getMinimumOrderAmountEnabled() && selectedCustomer.getMinimumOrderAmount() > 0 ) {

                    // Guards against registering the same receiver twice with one context.
                    if (registeredReceiver == null) {

                        registeredReceiver = this;

                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(BasketManager.getUpdateBasketIntent().getAction());
                        intentFilter.addAction("intent_filter_customer_selected");

                        // Registers only once per context while the feature is enabled.
                        context.registerReceiver(registeredReceiver, intentFilter);
                    }

                    // Read again on every call, so a change to the customer's minimum is picked up
                    // even when already registered.
                    instance.minimumOrderAmount = AppUtils.getSelectedCustomer().getMinimumOrderAmount();
                } else {
                    // Unregistering receivers
                    if (registeredReceiver != null) {
                        context.unregisterReceiver(registeredReceiver);
                        registeredReceiver = null;
                    }

                    // A zero minimum marks the feature as off for this customer.
                    instance.minimumOrderAmount = 0;
                }
            }
        }
    }

    /**
     * Builds the view if needed, then shows the minimum amount and the current basket total.
     */
    public void refreshProgress(){
        ensureView();
        progressView.maximumValueLabel.setText(String.format("%s %s",TranslationManager.translate("MinimumOrderValue"),AppUtils.formatPrice(minimumOrderAmount)));
        double amount = getBasketAmount();
        double targetRatio = amount / minimumOrderAmount;
        // Runs the animation unless the bar is already full and the basket still meets the
        // minimum. For example, a bar at 1 with a basket of 60 against 50 takes the else branch.
        if (progressView.progress < 1 || targetRatio < 1 ) {
            progressView.currentValueLabel.setText(AppUtils.formatPrice(amount));
            // First jumps without animation to the stored previous ratio, then animates from there
            // to the new ratio.
            progressView.setProgress(progress,false);

            // Each update extends the visible time by one tick, capped at two ticks of 2 seconds.
            this.hideCountdown = Math.min(2, this.hideCountdown + 1);
            progressView.setProgress(targetRatio, true);
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, 2000);

            // Stored uncapped, so a later refresh may start from a ratio above 1.
            progress = (float) targetRatio;
            if (targetRatio >= 1) {
                progressView.setProgressToCompleted(true);
            } else {
                progressView.setProgressToCompleted(false);
            }

            progressView.setVisibility(View.VISIBLE);

        } else {

            // When the bar stays full, only the label and completed state change. The banner is
            // not shown again and no new hide is posted.
            progressView.setProgressToCompleted(true);
            this.hideCountdown = Math.min(2, this.hideCountdown + 1);
            progressView.currentValueLabel.setText(AppUtils.formatPrice(amount));
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Actions are matched by content against the two actions registered in
        // updateReceiverRegistration.
        if (intent.getAction() != null) {
            if (intent.getAction().contentEquals(BasketManager.getUpdateBasketIntent().getAction())) {

                refreshProgress();

            } else if (intent.getAction().contentEquals("intent_filter_customer_selected")) {

                updateProgressRatio();
            }
        }
    }
}
