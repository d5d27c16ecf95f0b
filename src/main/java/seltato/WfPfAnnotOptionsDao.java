package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WfPfAnOptPortf;
import welroren.workflow.bo.WfPfAnOptWorkfl;
import welroren.workflow.bo.WfPfAnnotOptions;

/**
 * Data access for annotation options. They reach portfolios and workflow templates through
 * WfPfAnOptPortf and WfPfAnOptWorkfl link rows.
 */
public class WfPfAnnotOptionsDao extends BusinessLogic<WfPfAnnotOptions> {

    public WfPfAnnotOptionsDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected WfPfAnnotOptions newBo() {
        return new WfPfAnnotOptions();
    }

    /**
     * Finds a WfPfAnnotOptions object by its unique ID.
     *
     * @param annotOptionsID The ID of the annotation options.
     * @param con The database connection.
     * @return The found WfPfAnnotOptions object.
     * @throws SQLException If a database error occurs.
     */
    public WfPfAnnotOptions findOptionById(Long annotOptionsID, Connection con) throws SQLException {
        Objects.requireNonNull(annotOptionsID, "Given wfPfAnnotOptionsID must not be null.");
        // Only the option ID is set on the pattern, so the query filters on that ID alone.
        WfPfAnnotOptions optionsPattern = newBo();
        optionsPattern.setId(annotOptionsID);
        List<WfPfAnnotOptions> optionsList = findByExample(optionsPattern, con);
        // Zero rows and several rows both throw SQLException, so this never returns null.
        if (optionsList.size() != 1) {
            throw new SQLException("WfPfAnnotOptions with ID " + annotOptionsID +
                    " returned " + optionsList.size() + " results. Only one row expected.");
        }
        return optionsList.get(0);
    }



    /**
     * Finds all WfPfAnnotOptions associated with a given portfolio ID.
     * When it finds the WfPfAnnotOptionsIDs linked to the portfolioID,
     * it uses the WfPfAnnotOptionsDao to find the related WfPfAnnotOptions objects.
     *
     * @param portfolioID The portfolio ID.
     * @param con The database connection.
     * @return A list of WfPfAnnotOptions objects.
     * @throws SQLException If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public List<WfPfAnnotOptions> findByPortfolioId(Long portfolioID, Connection con)
            throws SQLException, StatusException {
        Objects.requireNonNull(portfolioID, "Given portfolioID must not be null.");
        WfPfAnOptPortfDao wfPfAnOptPortfDao = new WfPfAnOptPortfDao(context, this.session);
        WfPfAnOptPortf wfPfAnOptPortfPattern = wfPfAnOptPortfDao.newBo();
        wfPfAnOptPortfPattern.setPortfolioId(portfolioID);
        // Only links of this portfolio are read. Their options are then loaded one by one, in link
        // order.
        List<WfPfAnOptPortf> wfPfAnOptPortfList = wfPfAnOptPortfDao.findByExample(wfPfAnOptPortfPattern, con);
        if (wfPfAnOptPortfList.isEmpty()) {
            Logger.logVerbose("WfPfAnOptPortf with portfolioID " + portfolioID +
                    " returned 0 results.");
            // No links gives an empty, modifiable list, never null.
            return new ArrayList<>();
        }
        List<WfPfAnnotOptions> result = new ArrayList<>();
        for (WfPfAnOptPortf wfPfAnOptPortf : wfPfAnOptPortfList) {
            // A link without an option ID fails the whole lookup rather than being skipped.
            if (wfPfAnOptPortf.getWfPfAnnotOptionsId() == null) {
                throw new SQLException("WfPfAnOptPortf with portfolioID " +
                        portfolioID + " returned a result with a null WfPfAnnotOptionsID.");
            }
            WfPfAnnotOptions wfPfAnnotOptions = findById(wfPfAnOptPortf.getWfPfAnnotOptionsId(), con);
            result.add(wfPfAnnotOptions);
        }
        return result;
    }

    /**
     * Finds all WfPfAnnotOptions associated with a given workflow template ID.
     * When it finds the WfPfAnnotOptionsIDs linked to the workflowTemplateID,
     * it uses the WfPfAnnotOptionsDao to find the related WfPfAnnotOptions objects.
     *
     * @param workflowTemplateID The workflow template ID.
     * @param con The database connection.
     * @return A list of WfPfAnnotOptions objects.
     * @throws SQLException If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public List<WfPfAnnotOptions> findByWorkflowId(Long workflowTemplateID, Connection con)
            throws SQLException, StatusException {
        Objects.requireNonNull(workflowTemplateID, "Given workflowTemplateID must not be null.");
        WfPfAnOptWorkflDao wfPfAnnotOptWorkflDao = new WfPfAnOptWorkflDao(context, this.session);
        WfPfAnOptWorkfl wfPfAnnotOptWorkflPattern = wfPfAnnotOptWorkflDao.newBo();
        wfPfAnnotOptWorkflPattern.setWorkflowTemplateId(workflowTemplateID);
        List<WfPfAnOptWorkfl> wfPfAnnotOptWorkflList = wfPfAnnotOptWorkflDao.findByExample(wfPfAnnotOptWorkflPattern, con);
        if (wfPfAnnotOptWorkflList.isEmpty()) {
            Logger.logVerbose("WfPfAnOptWorkfl with workflowTemplateID " + workflowTemplateID +
                    " returned 0 results.");
            // No links gives an empty, modifiable list, never null.
            return new ArrayList<>();
        }
        List<WfPfAnnotOptions> result = new ArrayList<>();
        for (WfPfAnOptWorkfl wfPfAnnotOptWorkfl : wfPfAnnotOptWorkflList) {
            // A link without an option ID fails the whole lookup rather than being skipped.
            if (wfPfAnnotOptWorkfl.getWfPfAnnotOptionsId() == null) {
                throw new SQLException("WfPfAnOptWorkfl with workflowTemplateID " +
                        workflowTemplateID + " returned a result with a null WfPfAnnotOptionsID.");
            }
            WfPfAnnotOptions wfPfAnnotOptions = findById(wfPfAnnotOptWorkfl.getWfPfAnnotOptionsId(), con);
            result.add(wfPfAnnotOptions);
        }
        return result;
    }


    /**
     * Finds WfPfAnnotOptions objects based on the provided parameters.
     *
     * @param annotOptionsID     The annotation options ID.
     * @param workflowTemplateID The workflow template ID.
     * @param portfolioID        The portfolio ID.
     * @param con                The database connection.
     * @return A list of WfPfAnnotOptions objects.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public List<WfPfAnnotOptions>
    findOptions(Long annotOptionsID, Long workflowTemplateID, Long portfolioID, Connection con)
            throws SQLException, StatusException {

        // With all three IDs null, a NullPointerException is thrown.
        if (annotOptionsID == null && workflowTemplateID == null && portfolioID == null) {
            throw new NullPointerException("At least one of the parameters "
                    + "annotOptionsID, workflowTemplateID or portfolioID must not be null.");
        }

        List<WfPfAnnotOptions> result;
        // annotOptionsID wins, then workflowTemplateID, then portfolioID, and lower ones are
        // ignored once a higher one is set. E.g. (null, 4, 9) reads only the options of workflow
        // template 4.
        if (annotOptionsID != null) {
            result = new ArrayList<>();
            // A direct ID yields exactly one element or throws, never an empty list.
            result.add(findOptionById(annotOptionsID, con));

        } else if (workflowTemplateID != null) {
            result = findByWorkflowId(workflowTemplateID, con);

        } else {
            result = findByPortfolioId(portfolioID, con);
        }
        return result;
    }



    /**
     * Finds the first WfPfAnnotOptions object based on the provided parameters.
     * The object with the highest ID is returned.
     *
     * @param annotOptionsID     The annotation options ID.
     * @param workflowTemplateID The workflow template ID.
     * @param portfolioID        The portfolio ID.
     * @param con                The database connection.
     * @return The found WfPfAnnotOptions object, or null if no object was found.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public WfPfAnnotOptions findFirstOption
    (Long annotOptionsID, Long workflowTemplateID, Long portfolioID, Connection con)
            throws SQLException, StatusException {

        if (annotOptionsID == null && workflowTemplateID == null && portfolioID == null) {
            throw new NullPointerException("At least one of the parameters " +
                    "annotOptionsID, workflowTemplateID or portfolioID must not be null.");
        }

        List<WfPfAnnotOptions> result = new ArrayList<>();

        // Same precedence as findOptions: option ID, then workflow template, then portfolio.
        if (annotOptionsID != null) {
            result.add(findOptionById(annotOptionsID, con));

        } else if (workflowTemplateID != null) {
            result = findByWorkflowId(workflowTemplateID, con);

        } else {
            result = findByPortfolioId(portfolioID, con);
        }
        /**
         * Sorts by ID in descending order.
         * The object with the highest ID is the first one.
         *
         * */
        if (result.size() > 1) {
            // E.g. option IDs 3, 7, 5 sort to 7, 5, 3, and 7 is returned.
            result.sort((wfpfao1, wfpfao2) -> wfpfao2.getId().compareTo(wfpfao1.getId()));
        }

        // Null only when the workflow template or portfolio has no linked options. The direct-ID
        // path throws instead.
        return result.isEmpty() ? null : result.get(0);
    }


    /**
     * Deletes a WfPfAnnotOptions object based on the given unique ID.
     *
     * @param annotOptionsID The ID of the annotation options to delete.
     * @param con            The database connection.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public void deleteOptionById (
            @NotNull Long annotOptionsID, Connection con)
            throws SQLException, StatusException, LookupException {

        Objects.requireNonNull(annotOptionsID, "Cannot delete WfPfAnnotOptions. Given wfpfannotoptionsID is null.");
        WfPfAnnotOptions optionsPattern = new WfPfAnnotOptions();
        optionsPattern.setId(annotOptionsID);
        // The pattern carries only the option ID. Link rows pointing to this option are not
        // removed here.
        deleteBo(optionsPattern, con);
    }

    /**
     * Deletes a WfPfAnnotOptions object based on the given sigAnnotationID.
     *
     * @param sigAnnotationID The signature annotation ID of the annotation options to delete.
     * @param con             The database connection.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public void deleteOptionBySigAnnotationId(@NotNull Long sigAnnotationID, Connection con)
            throws SQLException, StatusException {

        Objects.requireNonNull(sigAnnotationID, "Cannot delete WfPfAnnotOptions. Given sigAnnotationID is null.");
        WfPfAnnotOptions bo = new WfPfAnnotOptions();
        bo.setSigAnnotationId(sigAnnotationID);
        // Deletes whatever options carry this signature annotation ID. Link rows pointing to them
        // are left as they are.
        deleteBo(bo, con);
    }

    /**
     * Links a WfPfAnnotOptions object to a portfolio or workflow template.
     *
     * @param annotOptions       The WfPfAnnotOptions object to link.
     * @param portfolioID        The portfolio ID.
     * @param workflowTemplateID The workflow template ID.
     * @param con                The database connection.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public void linkOption(WfPfAnnotOptions annotOptions, Long portfolioID, Long workflowTemplateID,
                           Connection con)
            throws SQLException, StatusException, BoException {

        Objects.requireNonNull(annotOptions, "Given WfPfAnnotOptions must not be null.");
        if (portfolioID == null && workflowTemplateID == null) {
            throw new NullPointerException("At least one of the parameters "
                    + "workflowTemplateID or portfolioID must not be null.");
        }

        // The option is upserted before the link row is built, because the link takes its option
        // ID from annotOptions.
        upsertBo(annotOptions, con);

        // When both IDs are given, only the portfolio is linked and the workflow template ID is
        // ignored.
        if (portfolioID != null) {
            WfPfAnOptPortfDao wfPfAnOptPortfDao = new WfPfAnOptPortfDao(context, this.session);
            WfPfAnOptPortf wfPfAnOptPortf = wfPfAnOptPortfDao.newBo();
            wfPfAnOptPortf.setPortfolioId(portfolioID);
            wfPfAnOptPortf.setWfPfAnnotOptionsId(annotOptions.getId());
            wfPfAnOptPortfDao.upsertBo(wfPfAnOptPortf, con);
        } else {
            WfPfAnOptWorkflDao wfPfAnOptWorkflDao = new WfPfAnOptWorkflDao(context, this.session);
            WfPfAnOptWorkfl wfPfAnOptWorkfl = wfPfAnOptWorkflDao.newBo();
            wfPfAnOptWorkfl.setWorkflowTemplateId(workflowTemplateID);
            wfPfAnOptWorkfl.setWfPfAnnotOptionsId(annotOptions.getId());
            wfPfAnOptWorkflDao.upsertBo(wfPfAnOptWorkfl, con);
        }
    }

    /**
     * Updates a WfPfAnnotOptions object based on the provided optionsID.
     *
     * @param annotOptions The new WfPfAnnotOptions object.
     * @param optionsID    The ID of the options to update.
     * @param con          The database connection.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    public void updateOption(WfPfAnnotOptions annotOptions, Long optionsID, Connection con)
            throws SQLException, StatusException, BoException {

        Objects.requireNonNull(annotOptions, "Given WfPfAnnotOptions must not be null.");
        Objects.requireNonNull(optionsID, "Given WfPfAnnotOptions ID must not be null.");

        WfPfAnnotOptions optionhsPattern = new WfPfAnnotOptions();
        optionhsPattern.setId(optionsID);

        // Exactly one row with optionsID must exist before annotOptions replaces it. Zero or
        // several rows throw SQLException.
        if (countRows(optionhsPattern, con) != 1) {
            throw new SQLException("WfPfAnnotOptions with ID " + optionsID +
                    " returned " + countRows(optionhsPattern, con) + " results. Only one row expected.");
        }
        replaceBo(annotOptions, optionhsPattern, con);
    }

    /**
     * Attaches a WfPfAnnotOptions object to a portfolio or workflow template.
     *
     * @param annotOptions       The WfPfAnnotOptions object to attach.
     * @param annotOptionsID     The annotation options ID.
     * @param portfolioID        The portfolio ID.
     * @param workflowTemplateID The workflow template ID.
     * @param con                The database connection.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     * @throws BoException If an error occurs when persisting the data.
     */
    public void attachOption
            (WfPfAnnotOptions annotOptions, Long annotOptionsID, Long portfolioID, Long workflowTemplateID, Connection con)
            throws SQLException, StatusException, BoException {

        Objects.requireNonNull(annotOptions, "Given WfPfAnnotOptions must not be null.");
        boolean nullParameter =
                portfolioID == null
                        && workflowTemplateID == null
                        && annotOptionsID == null;

        if (nullParameter) {
            throw new NullPointerException("At least one of the parameters "
                    + "annotOptionsID, workflowTemplateID or portfolioID must not be null.");
        }

        // An explicit annotOptionsID updates that option in place and leaves links untouched.
        // Otherwise portfolio beats workflow template.
        if (annotOptionsID != null) {
            updateOption(annotOptions, annotOptionsID, con);

        } else if (portfolioID != null) {
            attachToPortfolio(annotOptions, portfolioID, con);

        } else {
            attachToWorkflow(annotOptions, workflowTemplateID, con);
        }
    }

    /**
     * Attaches a WfPfAnnotOptions object to a portfolio.
     *
     * @param annotOptions The WfPfAnnotOptions object to attach.
     * @param portfolioID  The portfolio ID.
     * @param con          The database connection.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    private final void attachToPortfolio(WfPfAnnotOptions annotOptions, Long portfolioID, Connection con)
            throws SQLException, StatusException, BoException {

        // Stays null unless an option with the same sigAnnotationId is already linked to the
        // portfolio. Null means a new option and link are created.
        Long wfpfannotoptionsId = null;
        /**
         * Step 1. Check if there is already a WfPfAnnotOptions entry
         * for the provided portfolio object
         * */
        WfPfAnOptPortfDao wfPfAnOptPortfDao = new WfPfAnOptPortfDao(context, this.session);
        WfPfAnOptPortf wfPfAnOptPortfPattern = wfPfAnOptPortfDao.newBo();
        wfPfAnOptPortfPattern.setPortfolioId(portfolioID);

        List<WfPfAnOptPortf> wfPfAnOptPortfList = wfPfAnOptPortfDao
                .findByExample(wfPfAnOptPortfPattern, con);

        for (WfPfAnOptPortf wfPfAnOptPortf : wfPfAnOptPortfList) {
            // Each linked option is loaded to compare its signature annotation ID. The loop stops
            // at the first match, so with several matches only that option is updated.
            WfPfAnnotOptions wfPfAnnotOptions = findById(wfPfAnOptPortf.getWfPfAnnotOptionsId(), con);

            /** Step 2. If already exists,
             * check if the signature annotation for this object already exists
             * */
            if (wfPfAnnotOptions.getSigAnnotationId()
                    .equals(annotOptions.getSigAnnotationId() ) ) {

                /** Annotation entry exists for this portfolio.
                 *  If same sigAnnotationID, set the WfPfAnnotOptions ID.
                 * */
                wfpfannotoptionsId = wfPfAnnotOptions.getId();
                break;
            }
        }

        // Attaching twice with the same sigAnnotationId updates the first option instead of adding
        // a second one. Only linkOption called directly adds another.
        if (wfpfannotoptionsId == null) {
            /** Link new WfPfAnnotOptions to portfolio */
            linkOption(annotOptions, portfolioID, null, con);
        } else {
            /** Update WfPfAnnotOptions having the same sigAnnotationID linked to portfolio */
            updateOption(annotOptions, wfpfannotoptionsId, con);
        }
    }

    /**
     * Attaches a WfPfAnnotOptions object to a workflow template.
     *
     * @param annotOptions       The WfPfAnnotOptions object to attach.
     * @param workflowTemplateID The workflow template ID.
     * @param con                The database connection.
     * @throws SQLException    If a database error occurs.
     * @throws StatusException If an error occurs.
     */
    private final void attachToWorkflow(WfPfAnnotOptions annotOptions, Long workflowTemplateID, Connection con)
            throws SQLException, StatusException, BoException {

        // Stays null unless an option with the same sigAnnotationId is already linked to the
        // workflow template. Null means a new option and link are created.
        Long wfpfannotoptionsId = null;
        /**
         * Step 1. Check if there is already a WfPfAnnotOptions entry
         * for the provided workflow object
         * */
        WfPfAnOptWorkflDao wfPfAnOptWorkflDao = new WfPfAnOptWorkflDao(context, this.session);
        WfPfAnOptWorkfl wfPfAnOptWorkflPattern = wfPfAnOptWorkflDao.newBo();
        wfPfAnOptWorkflPattern.setWorkflowTemplateId(workflowTemplateID);

        List<WfPfAnOptWorkfl> wfPfAnOptWorkflList =
                wfPfAnOptWorkflDao.findByExample(wfPfAnOptWorkflPattern, con);

        for (WfPfAnOptWorkfl wfPfAnOptWorkfl : wfPfAnOptWorkflList) {
            // The loop stops at the first option with a matching signature annotation ID. With
            // several matches, only that one is updated.
            WfPfAnnotOptions wfPfAnnotOptions = findById(wfPfAnOptWorkfl.getWfPfAnnotOptionsId(), con);

            /** Step 2. If already exists,
             * check if the signature annotation for this object already exists
             * */
            if (wfPfAnnotOptions.getSigAnnotationId()
                    .equals(annotOptions.getSigAnnotationId())) {
                /** Annotation entry exists for this workflow. */

                /** If same sigAnnotationID, set the WfPfAnnotOptions ID. */
                wfpfannotoptionsId = wfPfAnnotOptions.getId();
                break;
            }
        }
        // Attaching twice with the same sigAnnotationId updates the first option instead of adding
        // a second one.
        if (wfpfannotoptionsId == null) {
            /** Link new WfPfAnnotOptions to workflow */
            linkOption(annotOptions, null, workflowTemplateID, con);
        } else {
            /** Update WfPfAnnotOptions having the same sigAnnotationID linked to workflow */
            updateOption(annotOptions, wfpfannotoptionsId, con);
        }
    }
}
