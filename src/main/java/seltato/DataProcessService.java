package seltato;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;

/**
 * Service for DataProcess rows kept as a tree. Processes are addressed by dot com names such as
 * "A.B.C", where each part names a child of the previous one.
 */
public class DataProcessService extends HierarchicalService<DataProcess> {

    public DataProcessService(AppContext appContext, SecAppServerThread thread) {
        super(appContext, thread);
    }

    /**
     * Unlike the DataItem lookup, a null userGroupId is not checked here.
     */
    public Map<DataProcess, ProcessAccess> getProcessAccessByUserGroup(Long userGroupId, Connection c) throws SQLException, StatusException {
      return this.loadChildMap(new DataProcess(), userGroupId, null, null, new ProcessAccessService(context, session), "USERGROUPID", new ProcessAccess(), true, c);
    }

    /**
     * Returns the data processes associated with the given userGroupId.
     */
    public List<DataProcess> getDataProcessesByUserGroup(Long userGroupId, Connection conn) throws SQLException {
        return this.fetchAssociatedWith(new DataProcess(), userGroupId, null, null, new ProcessAccessService(context, session), "USERGROUPID", conn);
    }

    // breadth-first search
    public DataProcess findDescendantById(DataProcess parent, Long dataProcessId) {
        // first look in cache
        DataProcess ret = (DataProcess) this.getCachedBo(dataProcessId);
        // A cached process is returned without checking that it lies below parent.
        if (null != ret) {
            return ret;
        }
        // search tree below given parent
        List<DataProcess> children = parent.getChildren();
        // parent itself is never compared with dataProcessId, only its descendants. A parent
        // without children gives null.
        if (CollectionUtils.isNullOrEmpty(children)) {
            return null;
        }
        // Each pass checks one level and gathers the next level's children, so shallower matches
        // are found first.
        List<DataProcess> adcBacklog = new ArrayList<>(children);
        List<DataProcess> nextBacklog = null;
        while (!adcBacklog.isEmpty()) {
            nextBacklog = new ArrayList<>();
            for (DataProcess dp : adcBacklog) {
                if (dp.getId().equals(dataProcessId)) {
                    return dp;
                }
                List<DataProcess> nextSetOfChildren = dp.getChildren();
                if (CollectionUtils.isNotEmpty(nextSetOfChildren)) {
                    nextBacklog.addAll(nextSetOfChildren);
                }
            }
            adcBacklog = nextBacklog;
        }
        return null;
    }

    /**
     * Find a BO given a dot.com name
     */
    public Entity resolveDotComName(String dotComName, Connection con) throws SQLException, BoException {
        return resolveDotComName(dotComName, null, con);
    }

    /**
     * Find a BO given a dot.com name, typically DataItem or DataProcess
     *
     * The BOs found along the chain of names are linked to each other as parent and child.
     *
     * @param dotComName The DotComName, consists of a series of names separated by "."
     * @param cache      If given, previously retrieved parts of the tree will be requested early from here
     * @param con        The connection to the DB
     *
     * @return The requested BO (null if no BO with the respective name could be found)
     *
     * @throws SQLException if a lookup fails
     * @throws BoException  if more than one BO is found for a part of the name
     */
    public Entity resolveDotComName(String dotComName, Map<String, Entity> cache, Connection con) throws SQLException, BoException {
      // An indexed service resolves the whole name in one lookup and ignores cache.
      if (isIndexed()) {
        return getByKey(dotComName);
      }
      Entity result = null;
      Long parentId = null;
      Entity parentBo = null;
      // we tokenize each dot com name into its parts and resolve these in order
      StringTokenizer dotComTokens = new StringTokenizer(dotComName, ".");
      // Leading or consecutive dots produce no empty tokens. A name with no parts resolves to
      // null.
      while (dotComTokens.hasMoreTokens()) {
        String token = dotComTokens.nextToken();
        // A key combines the parent id with the part name, e.g. "null-A" for a root part and
        // "17-B" for B below id 17.
        String cacheKey = parentId + "-" + token;
        // A cached part is used as it is, without being linked to parentBo again.
        if ((null != cache) && cache.containsKey(cacheKey)) {
          result = cache.get(cacheKey);
        }
        else {
          Entity example = newBo();
                  example.setShortName(token);
                  example.setParentId(parentId);
          // A root lookup lists parentId as a match field so that its null value takes part in the
          // match.
          if (parentId == null) {
            // looking for the root object
            example.setMatchFields(new String[] { "parentId" });
          }
          List<?> rows = findByExample(example, con);
          // One missing part makes the whole name unresolvable.
          if (rows.isEmpty()) {
            Logger.logVerbose("BO \"" + token + "\" with parentId " + parentId + " does not exist.");
            return null;
          }
          if (rows.size() > 1) { // in the case of a dotComName this shouldn't happen at all!
            throw new BoException("Found " + rows.size() + " BOs for " + token + " parentId " + parentId);
          }
          result = (Entity) rows.get(0);
          if (null != parentBo) {
            parentBo.addChild(result);
            result.setParent(parentBo);
          }
          if (null != cache) {
            cache.put(cacheKey, result);
          }
        }
        // The part just resolved becomes the parent for the next token.
        parentBo = result;
        parentId = parentBo.getId();
      }
      return result;
    }

    /**
     * Call collectDescendants(DataProcess, boolean) including all nodes
     *
     * @param dpc         DataProcess whose subtree should be returned
     *
     * @return List of the data process and its descendants
     */
    public static List<DataProcess> collectDescendants(DataProcess dpc) {
        return collectDescendants(dpc, false);
    }

    /**
     * Collect the DataProcess, its children, children's children and so on, level by level
     *
     * @param dpc      DataProcess whose subtree should be returned
     * @param leafOnly true if only leaves should be included in the result
     *
     * @return List of the data process and its descendants
     */
    public static List<DataProcess> collectDescendants(DataProcess dpc, boolean leafOnly) {
        // dpc itself comes first, then each level in turn. With leafOnly, dpc is included only if
        // it is a leaf.
        List<DataProcess> ret = new ArrayList<>();
        List<DataProcess> adcBacklog = new ArrayList<>(Collections.singletonList(dpc));
        List<DataProcess> nextBacklog = null;
        while (CollectionUtils.isNotEmpty(adcBacklog)) {
            nextBacklog = new ArrayList<>();
            for (DataProcess dp : adcBacklog) {
                if (leafOnly) {
                    if (dp.isLeaf()) {
                        ret.add(dp);
                    }
                } else {
                    ret.add(dp);
                }
                List<DataProcess> nextSetOfChildren = dp.getChildren();
                if (CollectionUtils.isNotEmpty(nextSetOfChildren)) {
                    nextBacklog.addAll(nextSetOfChildren);
                }
            }
            adcBacklog = nextBacklog;
        }
        return ret;
    }

    public DataProcess getDataProcessById(Long dataProcessId, Connection con) throws SQLException, StatusException {
        return findById(dataProcessId, con);
    }

    public DataProcess getPkiAdmProcess(Connection con) throws SQLException {
        DataProcess dataProcess = new DataProcess();
        dataProcess.setShortName("SecPKIAdm");
        List<DataProcess> dprs = findByExample(dataProcess, con);
        // With several processes of that name, the first row returned wins. No match gives null.
        if (!dprs.isEmpty()) {
          return dprs.get(0);
        }
        return null;
    }

    @Override
    protected DataProcess newBo() {
      return new DataProcess();
    }

    /**
     * Retrieve all DataProcess instances and build the tree.
     *
     * The return value is a new, unsaved root node holding the top level of the tree.
     */
    public DataProcess loadProcessTree(Connection con) throws SQLException {
        DataProcess rootDp = new DataProcess();
        List<? extends Entity> allRows = findByExample(new DataProcess(), con);

        // An empty table returns the bare root with no children.
        if (!allRows.isEmpty()) {
            indexRecords(allRows);
            attachOrphansTo(rootDp);
        }
        return rootDp;
    }

    /**
     * Create missing data processes for the given list of dot com names.
     *
     * A dot com name consists of process names separated by ".". Each part that does not yet exist below its
     * parent is created.
     *
     * @param dotComNames A list of dot com names
     * @param con The connection to the DB
     */
    public void importDotComNames(String[] dotComNames, Connection con) throws SQLException, StatusException, BoException {
        if (dotComNames == null) {
            throw new StatusException("missing dotComNames to import");
        }
        Entity rootDp = loadProcessTree(con);

        // Names are matched case-sensitively against existing children. Once a part is missing,
        // each following part of that name is looked up below the newly created process.
        for (String dotComName : dotComNames) {
          // rootDp is the in-memory root from loadProcessTree and is never saved.
          Entity currentParent = rootDp;
          DataProcess newDp = null;
          StringTokenizer dotComTokens = new StringTokenizer(dotComName, ".");
          while (dotComTokens.hasMoreTokens()) {
            String tok = dotComTokens.nextToken();
            boolean found = false;
            // check if the parent already has this DataProcess
            for (Entity existingSubRoll : currentParent.isLeaf() ? List.<Entity>of() : currentParent.<Entity>getChildren()) {
              if (tok.equals(existingSubRoll.getShortName())) {
                // found it, continue with this as the next parent
                currentParent = existingSubRoll;
                found = true;
                break;
              }
            }
            // the parent doesn't know this DataProcess, insert it
            if (!found) {
              Logger.logVerbose("Import dot com name: " + dotComName);
              newDp = new DataProcess();
              newDp.setShortName(tok);
              // Top-level processes get no parent rather than the unsaved root.
              newDp.setParent(currentParent == rootDp ? null : currentParent);
              newDp.setParentId(currentParent.getId());
              // The org is taken from the parent. For top-level parts, that is rootDp's org.
              newDp.setOrgId(((DataProcess) currentParent).getOrgId());
              newDp.setDescription(" ");
              // keep the structure intact as this data process is now known by the current parent
              currentParent.addChild(newDp);
              // let the new DataProcess become the next parent
              currentParent = newDp;
              // Each part is saved before the next token is handled, so a parent is stored before
              // any child created below it.
              upsertBo(newDp, con);
            }
          }
        }
    }

    /**
     * The dot com names of the program's data processes: the resource data-processes.txt, one name
     * a line (a line starting with # is a comment).
     */
    public static String[] loadProgramDotComNames() throws IOException {
        String names = new String(ResourceLoader.readResource("data-processes.txt"), StandardCharsets.UTF_8);
        return names.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).toArray(String[]::new);
    }

    public List<DataProcess> listProcesses(Connection conn, boolean asTree) throws SQLException {
        List<? extends Entity> dcr = loadAll(conn);
        // Records are indexed into a tree only when asTree is set.
        if (asTree && !dcr.isEmpty()) {
          indexRecords(dcr);
        }
        return (List<DataProcess>) dcr;
    }

    public void deleteDataProcess(Long dataProcessId, Connection con) throws StatusException, SQLException {
        if (dataProcessId == null) {
            throw new StatusException("Cannot delete data process. dataProcess ID is null.");
        }

        // Access rows that refer to the process are removed before the process itself.
        ProcessAccessService processAccessService = new ProcessAccessService(context, session);
        processAccessService.deleteByDataProcessId(dataProcessId, con);

        DataProcess delDp = new DataProcess();
            delDp.setId(dataProcessId);
        long numDel = deleteBoCount(delDp, con);
        // Zero deleted rows are only logged. More than one throws, after the delete has already
        // run.
        if (numDel > 1) {
            throw new StatusException("Deleted " + numDel + " entries in DataProcess for DataProcessId " + dataProcessId + ". Must be exactly 1!");
        }
        Logger.logVerbose("Deleted " + numDel + " entries in DataProcess for DataProcessId " + dataProcessId + ".");
    }

    public void saveDataProcess(@NotNull DataProcess dataProcess, Connection con) throws SQLException, StatusException, BoException {
        Objects.requireNonNull(dataProcess, "Given DataProcess object must not be null.");

        //assert that no DataProcess with the same name and parentId is already in DB
        DataProcess check = new DataProcess();
                    check.setName(dataProcess.getName());
        // For a root process, parentid is made a match field, so only rows without a parent count.
        if (dataProcess.getParentId() == null) { //look for root node
            check.setMatchFields(new String[] { "parentid" });
        } else {
            check.setParentId(dataProcess.getParentId());
        }
        if (findByExample(check, con).stream().anyMatch(dp -> !Objects.equals(dp.getId(), dataProcess.getId()))) {
            throw new StatusException("DataProcess already exists.");
        }

        // A null id means a new row; otherwise the existing row is updated.
        if (dataProcess.getId() == null) { //create new
            upsertBo(dataProcess, con);
        } else { //update
            updateBo(dataProcess, con);
        }
    }
}
