/*
 * Shows a list of customers, one row each, and reports a tapped row's customer ID to an optional
 * listener. setCustomers replaces the adapter's own list and triggers a redraw. getView builds or
 * reuses a row, caches its child views in a holder stored as the view's tag, fills them from the
 * customer at that position, and highlights the row whose ID matches the globally selected
 * customer.
 */
package com.aldatix.customer.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;
import com.aldatix.models.Customer;
import com.aldatix.shared.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomerListAdapter extends BaseAdapter {
    @Nullable
    private OnCustomerClickListener listener = null;
    /**
     * Owned by the adapter: setCustomers copies entries into it rather than keeping the caller's
     * list.
     */
    private List<Customer> customers = new ArrayList<>();
    private LayoutInflater inflater;

    public CustomerListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Customer getItem(int position) {
        return customers.get(position);
    }

    public void setCustomers(List<Customer> customers) {
        // Clears before adding, so the new list replaces the old one instead of extending it;
        // notifyDataSetChanged makes the list view ask for its rows again.
        this.customers.clear();
        this.customers.addAll(customers);
        notifyDataSetChanged();
    }

    public void setOnCustomerClickListener(@Nullable OnCustomerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return customers.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the ID, so an ID names a row slot, not a customer, and it changes
        // when setCustomers reorders the list.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CustomerViewHolder holder;
        // A null view means there is no row to reuse, so one is inflated and its children are
        // looked up once; a reused row carries its holder in the tag.
        if (view == null) {
            holder = new CustomerViewHolder();
            view = inflater.inflate(R.layout.listitem_customer, null);
            holder.nameView = view.findViewById(R.id.tvName);
            holder.idView = view.findViewById(R.id.tvItemId);
            holder.balanceView = view.findViewById(R.id.txtBalance);
            holder.creditLimitView = view.findViewById(R.id.txtCreditLimit);
            holder.priceGroupView = view.findViewById(R.id.txtPriceGroup);
            holder.paymentTermsView = view.findViewById(R.id.txtPaymentTCode);
            holder.addressView = view.findViewById(R.id.txtAdress);
            holder.phoneView = view.findViewById(R.id.txtPhone);
            holder.clickArea = view.findViewById(R.id.clickArea);
            view.setTag(holder);
        } else {
            holder = (CustomerViewHolder) view.getTag();
        }
        Customer c = getItem(position);
        // Both colors are set on every bind because a reused row may still carry another
        // customer's highlight.
        if (c.id.equals(AppUtils.getSelectedCustomerId())) {
            holder.clickArea.setBackgroundResource(R.color.colorLightBlue);
        } else {
            holder.clickArea.setBackgroundResource(R.color.colorWhite);
        }
        holder.clickArea.setTag(c);
        holder.nameView.setText(c.name);
        holder.idView.setText(c.id);
        holder.balanceView.setText(AppUtils.formatBalance(c.balance));
        holder.creditLimitView.setText(AppUtils.formatBalance(c.creditLimitLCY));
        holder.priceGroupView.setText(c.priceGroup);
        holder.paymentTermsView.setText(c.paymentTermsCode);
        holder.addressView.setText(c.address + " "+c.postCode + " "+c.city);
        holder.phoneView.setText(c.phoneNo);

        final String customerId = c.id;
        CustomerViewHolder finalHolder = holder;
        // The listener is read when the row is tapped, not when it is bound, so a listener set
        // later still gets taps; with no listener, a tap only highlights the row.
        view.setOnClickListener(v -> {
            finalHolder.clickArea.setBackgroundResource(R.color.colorLightBlue);
            if (listener != null) {
                listener.onCustomerSelected(customerId);
            }
        });
        return view;
    }

    private class CustomerViewHolder {
        TextView nameView, idView, balanceView, creditLimitView, priceGroupView, paymentTermsView, addressView, phoneView;
        View clickArea;
    }

    public interface OnCustomerClickListener {
        void onCustomerSelected(String customerId);
    }
}
