/*
 * Wraps the maps of a payment initiation request and an optional schedule, and reads payment
 * fields from the list found at pisrequest, then request, then payments. Instance getters fetch
 * the first payment through getPayment(0) and pass it to the static field readers, which also work
 * on any entry returned by getPaymentIterator. Each schedule value is looked up under two
 * alternative keys, and formatFirstExecution turns the execution value into a date string in a
 * pattern the caller chooses. Faults in the request structure surface as ErrorCodeException,
 * except in the iterator, which falls back to an empty one.
 */
package seltato;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PisPaymentData {
    private String paymentProduct;

    private Map<String, Object> pisRequest;       // the "pisrequest" map
    private Map<String, Object> schedule;          // may or may not be set

    /**
     * The given maps are stored as they are, with no copy, so later changes by the caller show
     * through the getters.
     */
    public PisPaymentData(String paymentProduct, Map<String, Object> pisRequest, Map<String, Object> schedule) {
        this.paymentProduct = paymentProduct;
        this.pisRequest = pisRequest;
        this.schedule = schedule;
    }

    public String getPaymentProduct() {
        return paymentProduct;
    }

    public String getServiceType() {
        // Reads serviceType from the top level of the PIS map, not from the nested request map
        // that the payment getters use.
        return (String) pisRequest.get("serviceType");
    }

    /**
     * Returns the payment with the given index in array "payments".
     */
    public Map<String, Object> getPayment(int index) throws ErrorCodeException {
        // A missing PIS map, a missing request map, a missing payments list, an index at or beyond
        // the list size and a null entry all end in the same "No payment found" exception below.
        if (pisRequest != null) {
            try {
                // Any IllegalArgumentException raised during the lookup is rewrapped as
                // ErrorCodeException with the same message.
                Map<String, Object> request = MapValues.getMapByKeys(pisRequest, new String[]{"request"});
                if (request != null) {
                    List<?> payments = MapValues.getMapList(request, "payments");
                    if (payments != null && index < payments.size() && payments.get(index) != null) {
                        // Example: with two payments, index 1 returns the second one, and index 2
                        // falls through to the exception.
                        return (Map<String, Object>) payments.get(index);
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ErrorCodeException(iae.getMessage(), iae);
            }
        }
        throw new ErrorCodeException("No payment found in PIS object");
    }

    /**
     * Returns the size of the array "payments".
     */
    public int getPaymentCount() throws ErrorCodeException {
        // Unlike getPayment, an empty payments list is a valid result here and yields 0; only a
        // missing map or list throws.
        if (pisRequest != null) {
            try {
                Map<String, Object> request = MapValues.getMapByKeys(pisRequest, new String[]{"request"});
                if (request != null) {
                    List<?> payments = (List<?>) request.get("payments");
                    if (payments != null) {
                        return payments.size();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ErrorCodeException(iae.getMessage(), iae);
            }
        }
        throw new ErrorCodeException("No payment found in PIS object");
    }

    /**
     * Return iterator of the Array of payments.
     */
    public Iterator<?> getPaymentIterator() throws ErrorCodeException {
        // A missing PIS map, request map or list gives an empty iterator rather than an exception,
        // so callers can loop without calling getPaymentCount first.
        if (pisRequest != null) {
            try {
                Map<String, Object> request = MapValues.getMapByKeys(pisRequest, new String[]{"request"});
                if (request != null) {
                    List<?> payments = (List<?>) request.get("payments");
                    if (payments != null) {
                        return payments.iterator();
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ErrorCodeException(iae.getMessage(), iae);
            }
        }
        return Collections.emptyIterator();
    }

    public String getAmount() throws ErrorCodeException {
        // All first-payment getters read index 0, so each of them throws when no payment exists.
        return PisPaymentData.amountOf(getPayment(0));
    }

    /**
     * Return the currency code, e.g. "EUR".
     */
    public String getCurrency() throws ErrorCodeException {
        return PisPaymentData.currencyOf(getPayment(0));
    }

    public String getBeneficiaryName() throws ErrorCodeException {
        return PisPaymentData.beneficiaryNameOf(getPayment(0));
    }

    public String getBeneficiaryAccountNumber() throws ErrorCodeException {
        return PisPaymentData.beneficiaryAccountNumberOf(getPayment(0));
    }

    public String getBeneficiaryBic() throws ErrorCodeException {
        return PisPaymentData.beneficiaryBicOf(getPayment(0));
    }

    public static String amountOf(Map<String, Object> pmnt) {
        // Amount and currency both sit in a nested map under "amount"; the value is returned as
        // text, so a numeric 12.5 becomes "12.5".
        return String.valueOf(((Map<?, ?>) pmnt.get("amount")).get("amount"));
    }

    /**
     * Return the currency code, e.g. "EUR".
     */
    public static String currencyOf(Map<String, Object> pmnt) {
        return String.valueOf(((Map<?, ?>) pmnt.get("amount")).get("currency"));
    }


    public static String beneficiaryNameOf(Map<String, Object> pmnt) {
        // String.valueOf turns an absent key into the text "null" rather than a null reference;
        // the other beneficiary readers behave the same way.
        return String.valueOf(pmnt.get("beneficiaryName"));
    }

    public static String beneficiaryAccountNumberOf(Map<String, Object> pmnt) {
        return String.valueOf(pmnt.get("beneficiaryAccountNumber"));
    }


    public static String beneficiaryBicOf(Map<String, Object> pmnt) {
        // The BIC is read from the key beneficiaryAgentBic, not from a key named after the method.
        return String.valueOf(pmnt.get("beneficiaryAgentBic"));
    }

    /**
     * Prefers firstExecution and uses firstExecutionDate only when the first key is absent or
     * null; both keys are checked again on every call.
     */
    private final Object getFirstExecutionValue() {
        if (schedule != null) {
            if (schedule.get("firstExecution") != null) {
                return schedule.get("firstExecution");
            }
            if (schedule.get("firstExecutionDate") != null) {
                return schedule.get("firstExecutionDate");
            }
        }
        return null;
    }

    public String getFirstExecution() {
        final Object firstExecutionOb = getFirstExecutionValue();
        if (firstExecutionOb != null) {
            return String.valueOf(firstExecutionOb);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the schedule has no value; when the value cannot be parsed, the error is
     * logged and the unparsed text is returned instead of a formatted date.
     */
    public String formatFirstExecution(String format) {
        final Object firstExecutionOb = getFirstExecutionValue();
        if (firstExecutionOb != null) {
            Date firstExectionDate;
            if (firstExecutionOb instanceof Date) {
                firstExectionDate = (Date) firstExecutionOb;
            } else if (firstExecutionOb instanceof List) {
                // date given as a list of parts, joined with "/"
                StringBuilder sb = new StringBuilder();
                // Single-character parts get a leading zero, and longer parts are kept as they
                // are; for example, the list [5, 11] becomes "05/11" before parsing.
                for (Iterator<?> iterator = ((List<?>) firstExecutionOb).iterator(); iterator.hasNext(); ) {
                    String s = String.valueOf(iterator.next());
                    if (s.length() == 1) {
                        s = "0" + s;
                    }
                    sb.append(s);
                    if (iterator.hasNext()) {
                        sb.append("/");
                    }
                }
                try {
                    firstExectionDate = DateUtils.parseDate(sb.toString());
                } catch (Exception e) {
                    Logger.logException(e);
                    return sb.toString();
                }
            } else {
                String firstExecution = String.valueOf(firstExecutionOb);
                try {
                    firstExectionDate = DateUtils.parseDate(firstExecution);
                } catch (Exception e) {
                    Logger.logException(e);
                    return firstExecution;
                }
            }

            // Each call builds its own SimpleDateFormat, so no formatter instance is shared
            // between calls; an invalid pattern makes the constructor throw
            // IllegalArgumentException.
            return new SimpleDateFormat(format).format(firstExectionDate);
        }

        return null;
    }

    public boolean hasSchedule() {
        return schedule != null;
    }

    /**
     * Uses the same precedence rule as the first execution value: cycle wins over recurrence. The
     * raw object is returned here, and getCycle gives its text.
     */
    public Object getCycleValue() {
        if(schedule != null) {
            if(schedule.get("cycle") != null) {
                return schedule.get("cycle");
            }
            if(schedule.get("recurrence") != null) {
                return schedule.get("recurrence");
            }
        }
        return null;
    }

    public String getCycle() {
        Object cycleOb = getCycleValue();

        if(cycleOb != null) {
            return String.valueOf(cycleOb);
        } else {
            return null;
        }
    }

    public String getRemitterAccountNumber() throws ErrorCodeException {
        // Unlike the beneficiary readers, a missing remitter account number throws instead of
        // returning the text "null".
        if (pisRequest != null) {
            try {
                Map<String, ?> request = MapValues.getMapByKeys(pisRequest, new String[]{"request"});
                if (request != null) {
                    Object remitterAccountNumber = request.get("remitterAccountNumber");
                    if (remitterAccountNumber != null) {
                        return String.valueOf(remitterAccountNumber);
                    }
                }
            } catch (IllegalArgumentException iae) {
                throw new ErrorCodeException(iae.getMessage(), iae);
            }
        }
        throw new ErrorCodeException("No remitter account number found in PIS object");
    }

}
