/*
 * Describes one checkout line item through chained setters and renders it as URL form parameters.
 * buildParams writes each value as an "&prefix[index][...]=value" pair. It uses the line_items
 * layout with product_data when forlineItems is true and the items layout otherwise, so several
 * items can be joined by appending their builders in index order.
 */
package seltato;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CheckoutLineItem
{
    /**
     * The title is used also as Stripe Product name.
     */
    private String title;
    /**
     * Sent as unit_amount exactly as stored; it stays 0 when the setter is never called.
     */
    private int unitAmount;
    /**
     * Appended without URL encoding, unlike the title, description and metadata.
     */
    private String currency = "eur";
    /**
     * Null means a one-time price; only after monthly() is a recurring interval parameter written.
     */
    private String interval;

    /**
     * Starts at 1; setQuantity keeps it positive.
     */
    private int quantity = 1;

    private String description;

    /**
     * Created on the first addMetadata call; a repeated key overwrites the earlier value.
     */
    private Map<String, String> metadata;

    public CheckoutLineItem(@NotNull String title)
    {
        Objects.requireNonNull(title, "Title cannot be null.");
        this.title = title;
    }

    @NotNull
    public CheckoutLineItem setQuantity(int quantity)
    {
        // Zero and negative values throw and leave the previous quantity in place.
        if (quantity <= 0)
        {
            throw new IllegalStateException("Quantity must be positive.");
        }
        this.quantity = quantity;
        return this;
    }

    @NotNull
    public CheckoutLineItem setUnitAmount(int unitAmount)
    {
        this.unitAmount = unitAmount;
        return this;
    }

    @NotNull
    public CheckoutLineItem setCurrency(@NotNull String currency)
    {
        this.currency = currency;
        return this;
    }

    @NotNull
    public CheckoutLineItem monthly()
    {
        interval = "month";
        return this;
    }

    @NotNull
    public CheckoutLineItem addMetadata(@NotNull String key, @NotNull String value)
    {
        if (this.metadata == null)
        {
            this.metadata = new HashMap<>();
        }
        this.metadata.put(key, value);
        return this;
    }

    /**
     * Example: index 0, quantity 2, currency eur and amount 500 with forlineItems true start with
     * "&line_items[0][quantity]=2&line_items[0][price_data][currency]=eur&line_items[0][price_data][unit_amount]=500".
     */
    public StringBuilder buildParams(int index, boolean forlineItems) throws UnsupportedEncodingException
    {
        String pre = "&line_items[" + index + "]";
        if (!forlineItems)
        {
            pre = "&items[" + index + "]";
        }
        StringBuilder b = new StringBuilder();

        b.append(pre).append("[quantity]=").append(quantity);
        b.append(pre).append("[price_data][currency]=").append(currency);
        b.append(pre).append("[price_data][unit_amount]=").append(unitAmount);
        if (interval != null)
        {
            b.append(pre).append("[price_data][recurring][interval]=").append(interval);
        }
        // UTF-8 is always available, but this URLEncoder overload still declares
        // UnsupportedEncodingException, hence the throws clause.
        final String encodedTitle = URLEncoder.encode(title, StandardCharsets.UTF_8.name());
        if (forlineItems)
        {
            b.append(pre).append("[price_data][product_data][name]=").append(encodedTitle);
        }
        else
        {
            // In the items layout the encoded title is sent as price_data[product] rather than as
            // a product name.
            b.append(pre).append("[price_data][product]=").append(encodedTitle);
        }
        if (description != null)
        {
            String encodedDesc = URLEncoder.encode(description, StandardCharsets.UTF_8.name());
            if (forlineItems)
            {
                b.append(pre).append("[price_data][product_data][description]=").append(encodedDesc);
            }
            else
            {
                b.append(pre).append("[description]=").append(encodedDesc);
            }
        }

        if (metadata != null)
        {
            for (Map.Entry<String, String> entry : metadata.entrySet())
            {
                String k = URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name());
                String v = URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8.name());
                // Keys and values are encoded separately; their order follows the HashMap and is
                // not fixed.
                b.append(pre).append("[price_data][product_data][metadata][").append(k).append("]=").append(v);
            }
        }
        return b;
    }
}
