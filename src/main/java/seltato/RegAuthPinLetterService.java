/*
 * Stores and serves reg authority PIN letters per org. getPinLetter loads a letter and checks that
 * it belongs to the given org, and listPinLetters returns all letters of an org. deletePinLetter
 * removes a letter together with its letter patterns. fillPinLetter fills the letter's PDF form
 * fields from those patterns. fillPinLetter goes through getPinLetter, so the org check runs
 * before any content is returned.
 */
package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class RegAuthPinLetterService extends BusinessLogic<RegAuthPinLetter>
{
    public RegAuthPinLetterService(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    protected RegAuthPinLetter newBo()
    {
        return new RegAuthPinLetter();
    }

    /**
     * A missing letter and a letter of another org both throw StatusException, with different
     * messages; null ids fail earlier with a NullPointerException from requireNonNull.
     */
    public RegAuthPinLetter getPinLetter(@NotNull Long pinLetterId, @NotNull Long appOrgId, Connection connection)
        throws SQLException, StatusException
    {
        Objects.requireNonNull(pinLetterId, "Cannot get reg authority pin letter. PinLetterId is null.");
        Objects.requireNonNull(appOrgId, "Cannot get reg authority pin letter. OrgId is null.");

        RegAuthPinLetter pinLetter = findById(pinLetterId, connection);
        if (pinLetter == null)
        {
            throw new StatusException("Reg authority pin letter with ID '" + pinLetterId + "' not found.");
        }
        else if (!SoapRequestUtils.equalsNullSafe(appOrgId, pinLetter.getOrgId()))
        {
            throw new StatusException("Reg authority pin letter with ID '" + pinLetterId + "' belongs to a different org.");
        }

        return pinLetter;
    }

    public List<RegAuthPinLetter> listPinLetters(@NotNull Long appOrgId, Connection connection)
        throws SQLException
    {
        Objects.requireNonNull(appOrgId, "Cannot get list of reg authority pin lettern. OrgId is null.");

        // The example carries only the org, so findByExample returns the letters of that org.
        RegAuthPinLetter example = new RegAuthPinLetter();
        example.setOrgId(appOrgId);

        return findByExample(example, connection);
    }

    public long deletePinLetter(@NotNull Long pinLetterId, @NotNull Long appOrgId, Connection connection)
        throws StatusException, SQLException
    {
        Objects.requireNonNull(pinLetterId, "Cannot delete reg authority pin letter. PinLetterId is null.");
        Objects.requireNonNull(appOrgId, "Cannot delete reg authority pin letter. OrgId is null.");

        // delete letter patterns, only for a letter of this org
        RegAuthPinLetter existing = findById(pinLetterId, connection);
        if (existing != null && SoapRequestUtils.equalsNullSafe(appOrgId, existing.getOrgId()))
        {
            RegAuthLetterPatternDao subService = new RegAuthLetterPatternDao(context, session);
            subService.deleteByPinLetterId(pinLetterId, connection);
        }

        // The delete example carries both the id and the org; the returned count is whatever
        // deleteBoCount reports for it.
        RegAuthPinLetter pinLetter = new RegAuthPinLetter();
        pinLetter.setId(pinLetterId);
        pinLetter.setOrgId(appOrgId);

        return deleteBoCount(pinLetter, connection);
    }

    public HttpResponse fillPinLetter(Long pinLetterId, @NotNull SecSignID secSignId, String pinLetterSerial,
        String pin, Long appOrgId, Connection connection)
        throws SQLException, StatusException
    {
        // The org check runs first, so the secSignId null check below is reached only for a letter
        // of this org.
        RegAuthPinLetter pinLetter = getPinLetter(pinLetterId, appOrgId, connection);

        Objects.requireNonNull(secSignId, "Cannot get reg authority pin letter with replace pattern. secSignId is null.");

        byte[] data = pinLetter.getContent();

        // The response starts with the stored content and is replaced only when the letter has
        // patterns, so a letter without patterns is returned unchanged.
        HttpResponse httpResponse = new HttpResponse(data, pinLetter.getContentType());

        // gather id profile values
        IdProfileDao idProfileDao = new IdProfileDao(context, session);
        IdProfile idProfile = idProfileDao.getBySecSignId(secSignId, connection);

        // The map holds the profile fields as boToMap keys them, plus secsignid holding the user
        // name; a pattern value that is not a keyword names one of these keys.
        Map<String, Object> idProfileValues = boToMap(idProfile);
        idProfileValues.put("secsignid", secSignId.getUserName());

        List<RegAuthLttrPttrn> patternList = new RegAuthLetterPatternDao(context, session)
            .findByPinLetterId(pinLetter.getId(), connection);

        if (!patternList.isEmpty())
        {
            Map<String, String> tagValues = new HashMap<>();
            for (RegAuthLttrPttrn pattern : patternList)
            {
                String tagName = pattern.getTagName();
                String patternValue = pattern.getValue();

                // Pattern values are matched case-insensitively: pin, serialno and date are
                // keywords, and anything else is looked up in the profile map. An empty value sets
                // the field to null.
                if (StringUtils.isEmpty(patternValue))
                {
                    tagValues.put(tagName, null);
                }
                else if (patternValue.equalsIgnoreCase("pin"))
                {
                    Logger.logInfo("Filling the PIN letter pattern '" + tagName + "' with the generated PIN.");
                    tagValues.put(tagName, pin);
                }
                else if (patternValue.equalsIgnoreCase("serialno"))
                {
                    Logger.logInfo("Filling the PIN letter pattern '" + tagName + "' with the serial number '" + pinLetterSerial + "'.");
                    tagValues.put(tagName, pinLetterSerial);
                }
                else if (patternValue.equalsIgnoreCase("date"))
                {
                    // The current date in the default locale's long date format.
                    DateFormat formatter = DateFormat.getDateInstance(DateFormat.LONG);
                    String dateValue = formatter.format(new Date());
                    Logger.logInfo("Filling the PIN letter pattern '" + tagName + "' with the date '" + dateValue + "'.");
                    tagValues.put(tagName, dateValue);
                }
                else
                {
                    // An unknown key or a null field yields null through Objects.toString(value,
                    // null).
                    Object value = idProfileValues.get(patternValue);
                    Logger.logInfo("Filling the PIN letter pattern '" + tagName + "' referring to the IdProfile column '" + patternValue +
                        "' with the value '" + value + "'.");
                    tagValues.put(tagName, Objects.toString(value, null));
                }
            }

            try
            {
                // Parses the stored content again; parse, PDF and I/O errors become a
                // StatusException naming the letter.
                PdfDocument pdfDocument = new PdfDocument(pinLetter.getContent());

                pdfDocument.fillForm(tagValues);

                byte[] filledContent = pdfDocument.toBytes();
                httpResponse.setContent(filledContent);
            }
            catch (ParseException | PdfException | IOException e)
            {
                throw new StatusException("Cannot replace pattern in registry authority pin letter with ID '" + pinLetter.getId() + "': " + e.getMessage(), e);
            }
        }

        return httpResponse;
    }

    /** A new letter without an id is inserted with the next id of the table. */
    @Override
    public void insertNewBo(@NotNull Entity bo, Connection connection) throws StatusException, SQLException, LookupException
    {
        // With an id already present, the superclass insert is used unchanged.
        if (bo.getId() == null)
        {
            upsertBo(bo, connection, (Long) null);
        }
        else
        {
            super.insertNewBo(bo, connection);
        }
    }
}
