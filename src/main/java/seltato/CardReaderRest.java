/*
 * Serves read-only REST requests about the sign units, or card readers, held by the
 * application-wide SignUnitManager. A GET without a path parameter lists the units, one path
 * parameter returns one unit's details, and a second parameter of "unblock" or "changepin" acts on
 * that unit's card. Each of these paths checks the user's access rights before it touches a unit.
 * The chosen result is kept in resultMap, and getTemplateBuilder renders it as HTML, picking the
 * list or details view by the same isRedirectEnabled flag that executeGet used.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CardReaderRest extends RestRequestHandler
{
    /**
     * POST and PUT do nothing here and leave resultMap untouched.
     */
    @Override
    protected void executePost(AppContext context, Connection conn)
    {
    }

    @Override
    protected void executePut(AppContext context, Connection conn)
    {
    }

    @Override
    protected void executeGet(AppContext context, Connection conn) throws ErrorCodeException
    {
        if (isRedirectEnabled())
        {
            // The first path parameter is the numeric sign unit id; a value that is not an integer
            // makes Integer.parseInt throw a NumberFormatException, which is not caught here.
            if (getParamCount() == 1)
            {
                this.resultMap = getCardReader(Integer.parseInt(getParam(0)), context, conn);
            }
            else if (getParamCount() == 2)
            {
                // only users with access rights are allowed to act on a cardreader.
                if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails",
                                            (ProviderSupplier) context,
                                            conn) == false)
                {
                    throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to access a cardreader.",
                                                 HttpURLConnection.HTTP_FORBIDDEN);
                }
                // The access check runs before the action is chosen, so even an unknown action
                // needs the details right. The action name ignores case, so "Unblock" and
                // "UNBLOCK" both match.
                if ("unblock".equalsIgnoreCase(getParam(1)))
                {
                    // These static helpers reach the unit through AppContext.getInstance(), not
                    // through the context passed to this method.
                    this.resultMap = CardReaderRest.unblockSignUnit(Integer.parseInt(getParam(0))); //If two parameters are given here, this should be unblock related
                }
                else if ("changepin".equalsIgnoreCase(getParam(1)))
                {
                    this.resultMap = CardReaderRest.changeSignUnitPin(Integer.parseInt(getParam(0))); //If two parameters are given here, this might be changepin related
                }
                else
                {
                    throw internalError("Rest Parameter not implemented");
                }
            }
        }
        else
        {
            this.resultMap = listCardReaders(context, conn);
        }
    }

    /**
     * Unblocks the PIN of the card in sign unit id and reports the outcome in the returned map
     * rather than by throwing. On success the map holds "unblocked" = "success"; otherwise it
     * holds only "error" with a reason: no unit, no card, or the exception message.
     */
    private static Map<String, Object> unblockSignUnit(int id)
    {
        Map<String, Object> listMap = new HashMap<String, Object>();
        final SignUnitManager signUnitManager = AppContext.getInstance().getSignUnitManager();
        SignUnit2 signUnit = signUnitManager.getSignUnit(id);
        if (signUnit != null)
        {
            SmartCard card = signUnit.getCard();
            if (card == null)
            {
                listMap.put("error", "no card in sign unit");
                return listMap;
            }
            try
            {
                card.unblockPin();
                listMap.put("unblocked", "success");
            }
            catch (CardStatusException | StatusException ex)
            {
                Logger.logException(ex, "Could not unblock sign unit");
                listMap.put("error", ex.getMessage());
            }
        }
        else
        {
            listMap.put("error", "sign unit not found");
        }
        return listMap;
    }

    /**
     * Works like unblockSignUnit but calls changePin and reports success under the key
     * "pinchanged".
     */
    private static Map<String, Object> changeSignUnitPin(int id)
    {
        Map<String, Object> listMap = new HashMap<String, Object>();
        final SignUnitManager signUnitManager = AppContext.getInstance().getSignUnitManager();
        SignUnit2 signUnit = signUnitManager.getSignUnit(id);
        if (signUnit != null)
        {
            SmartCard card = signUnit.getCard();
            if (card == null)
            {
                listMap.put("error", "no card in sign unit");
                return listMap;
            }
            try
            {
                card.changePin();
                listMap.put("pinchanged", "success");
            }
            catch (CardStatusException | StatusException ex)
            {
                Logger.logException(ex, "Could not change pin for sign unit");
                listMap.put("error", ex.getMessage());
            }
        }
        else
        {
            listMap.put("error", "sign unit not found");
        }
        return listMap;
    }


    /**
     * Builds the details map of one sign unit. If the signing certificate cannot be read,
     * "certname" and "certdetails" are left out while the other keys are still filled.
     * "certdetails" holds the certificate object itself, not text.
     */
    private static Map<String, Object> signUnitToMap(SignUnit2 signUnit)
    {
        Map<String, Object> signUnitMap = new HashMap<String, Object>();
        signUnitMap.put("id", signUnit.getSignUnitId());
        signUnitMap.put("name", signUnit.getReaderName());
        try
        {
            final X509CertImpl cert = signUnit.getSigningCert();
            signUnitMap.put("certname", cert.getSubjectCommonName());
            signUnitMap.put("certdetails", cert);
        }
        catch (SignException e)
        {
            Logger.logError("Could not read the signing certificate: " + e.getMessage());
        }
        Logger.logInfo("PIN verified: " + signUnit.isPinVerified());
        signUnitMap.put("pinverified", signUnit.isPinVerified());
        Logger.logInfo("Sign unit is ready to sign: " + signUnit.isReadyToSign());
        signUnitMap.put("readystate", signUnit.isReadyToSign());

        SmartCard card = signUnit.getCard();

        // A unit without a card gets neither "transportpin" nor "signaturepin".
        if (null != card)
        {
            // is the transport pin still set?
            if (card instanceof StatusProbe)
            {

                try
                {
                    Logger.logInfo("Transport PIN is still set: " + ((StatusProbe) card).isReady());
                    signUnitMap.put("transportpin", ((StatusProbe) card).isReady());
                }
                catch (Exception e)
                {
                    Logger.logInfo("Could not determine whether the signature PIN is blocked: " + e.getMessage());
                }
            }

            // is the signature PIN blocked?
            try
            {
                Logger.logInfo("signature PIN is blocked: " + card.isPinBlocked());
                signUnitMap.put("signaturepin", card.isPinBlocked());
            }
            catch (Exception e)
            {
                Logger.logInfo("Could not determine whether the signature PIN is blocked: " + e.getMessage());
            }

        }

        return signUnitMap;
    }

    /**
     * Returns one details map per unit, keyed by the unit id as a string; a null unit array from
     * the manager gives an empty map.
     */
    private final Map<String, Object> listCardReaders(AppContext context, Connection conn) throws ErrorCodeException
    {
        // only users with access rights are allowed to fetch the list of cardreaders.
        if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.CardReader.getCardReaderList",
                                    (ProviderSupplier) context,
                                    conn) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get list of cardreader.",
                                         HttpURLConnection.HTTP_FORBIDDEN);
        }
        Map<String, Object> listMap = new HashMap<String, Object>();
        final SignUnitManager signUnitManager = AppContext.getInstance().getSignUnitManager();
        SignUnit2[] allSignUnit = signUnitManager.getSignUnits();
        if (null != allSignUnit)
        {
            for (SignUnit2 signUnit : allSignUnit)
            {
                // Units whose card is a SoftKeyToken are left out of the list. A unit with no card
                // is kept, because instanceof is false for null.
                if(!(signUnit.getCard() instanceof SoftKeyToken)) {
                	Map<String, Object> signUnitMap = CardReaderRest.signUnitToMap(signUnit);
                	listMap.put(String.valueOf(signUnit.getSignUnitId()), signUnitMap);
                }    
            }
        }

        return listMap;
    }

    /**
     * Returns the details map of one unit, or a 404 ErrorCodeException when the manager has no
     * unit with that id.
     */
    private final Map<String, Object> getCardReader(int id, AppContext context, Connection conn) throws ErrorCodeException
    {
        // only users with access rights are allowed to fetch cardreader details.
        if (AccessChecker.hasAccess("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails",
                                    (ProviderSupplier) context,
                                    conn) == false)
        {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get details of a cardreader.",
                                         HttpURLConnection.HTTP_FORBIDDEN);
        }

        final SignUnitManager signUnitManager = AppContext.getInstance().getSignUnitManager();
        SignUnit2 signUnit = signUnitManager.getSignUnit(id);
        if (signUnit == null)
        {
            throw new ErrorCodeException("Cardreader '" + id + "' not found.", HttpURLConnection.HTTP_NOT_FOUND);
        }

        return CardReaderRest.signUnitToMap(signUnit);
    }



    /**
     * Get a template builder for the HTML code of the details view of only one cardreader or for the list
     * view of all cardreaders.
     *
     * @return the HTML code depending of whether a redirect has been executed or not.
     */
    @Override
    public StringBuilder getTemplateBuilder()
    {
        // After an unblock or changepin request, the details view is filled from that action's
        // small result map, not from a unit's details.
        if (isRedirectEnabled())
        {
            StringBuilder html = renderDetails(); //build the cardreader details html page
            return html;
        }
        else
        {
            StringBuilder html = renderList(); //build the cardreader list html page
            return html;
        }
    }


    @Override
    protected Set<Integer> getAllowedMethods()
    {
        // Only the read methods are allowed, which fits POST and PUT doing nothing.
        return readOnlyMethods;
    }

    /**
     * Render HTML code of the list view. All cardreaders are rendered.
     *
     * @return the HTML text with all details
     */
    private final StringBuilder renderList()
    {
        //render the cardreader list html page
        StringBuilder html = renderMap(this.resultMap, "cardreader", true);

        html = StringUtils.replacePlaceholders(html, new HashMap<String, String>());
        return html;
    }

    /**
     * Render HTML code of the details view. Details of one cardreader are rendered.
     *
     * @return the HTML text with all details
     */

    private final StringBuilder renderDetails()
    {
        //get the HTML pattern text for the the cardreader details html page
        StringBuilder html = getPatternText("pattern/pattern_cardreader_details.html");
        // Placeholders in the details template are filled from the string form of resultMap's
        // values.
        StringUtils.replacePlaceholders(html, toStringMap(this.resultMap));
        return html;
    }
}
