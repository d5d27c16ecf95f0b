/*
 * Lists and cancels running work for the REST layer. A GET fills resultMap with two kinds of
 * entry: session-server tasks, keyed by task type and hash code, and requests being served by
 * SecAppServerThread instances in the caller's thread group, keyed by thread name. A PUT parses a
 * type-hash id and cancels the session tasks that match it. renderTaskList turns resultMap into an
 * HTML list page.
 */
package seltato;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RunningTaskResource extends RestRequestHandler {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return getAndPutMethods;
    }

    @Override
    protected void executeGet(AppContext context, Connection conn) throws ErrorCodeException {
        // GET is served only when isRedirectEnabled() is false, and PUT only when it is true. The
        // other case is rejected as a wrong parameter count.
        if( isRedirectEnabled() ) {
            throw wrongParameterCountError();
        } else {
            this.resultMap = getRunningTasks(context, conn);
        }
    }

    @Override
    protected void executePost(AppContext context, Connection conn) throws ErrorCodeException {
        throw methodNotAllowedError();
    }

    @Override
    protected void executePut(AppContext context, Connection conn) throws ErrorCodeException {
        if( !isRedirectEnabled() ) {
            throw wrongParameterCountError();
        } else {
            cancelTask(getParam(0), context, conn);
        }
    }

    /**
     * Every entry gets the same six fields, so the list page renders session tasks and thread
     * requests with one pattern. Listing needs the getTaskList permission.
     */
    private final Map<String,Object> getRunningTasks(AppContext context, Connection conn) throws ErrorCodeException {
        if( !AccessChecker.hasPermission("welroren.secsignid.rest.v1.Task.getTaskList", (RequestContext) context, conn) ) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to get list of running tasks.", 403);
        }

        // This is an optional name prefix. When it is empty, every qualifying session task is
        // listed, and it never filters the thread entries below.
        String currentTaskName = getParameter(new String[]{"taskname"});
        Map<String, Object> taskMap = new HashMap<>();
        SecSignIdWebServer[] tasks = getSessionServer().getCookies();

        for( SecSignIdWebServer task : tasks ) {
            // Null slots, this handler itself, closed tasks and tasks whose result is still null
            // are left out.
            if( task == null || task.equals(this) ) {
                continue;
            } else if( task.isClosed() || task.getResult() == null ) {
                continue;
            } else {
                Map<String, Object> taskInfo = new HashMap<>();
                // The key doubles as the id that cancelTask parses. For example, type Import and
                // hash code -42 give Import--42.
                String typeName = task.getTaskType() + "-" + task.hashCode();

                taskInfo.put("taskid", typeName);
                taskInfo.put("name", task.getTaskName());
                taskInfo.put("progress", task.getProgress());
                taskInfo.put("curnumprocessed", task.getCurNumProcessed());
                taskInfo.put("maxnumprocessed", task.getMaxNumProcessed());
                taskInfo.put("curitemprocessed", task.getCurItemProcessed());

                if( StringUtils.isEmpty(currentTaskName) ) {
                    taskMap.put(typeName, taskInfo);
                } else {
                    if( task.getTaskName().startsWith(currentTaskName) ) {
                        taskMap.put(typeName, taskInfo);
                    }
                }
            }
        }

        // Requests that are currently processed by Threads
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // activeCount is only an estimate, so trailing array slots may stay null. Null slots fail
        // the instanceof test below.
        int requests = group.activeCount();
        Thread[] threads = new Thread[requests];
        group.enumerate(threads);

        for( Thread currentThread : threads ) {
            if( currentThread instanceof SecAppServerThread) {
                SecAppServerThread current = (SecAppServerThread)currentThread;
                if( current.getCurrentRequest() != null ) {
                    Map<String, Object> taskInfo = new HashMap<>();
                    String requestName = current.getCurrentRequest().getRequestName();
                    String displayName = PathUtils.getExtensionOrDefault(requestName, requestName);

                    taskInfo.put("taskid", "SecAppServer");
                    taskInfo.put("name", displayName);
                    // Requests report no progress of their own, so fixed values are shown:
                    // progress 0.5, item 0 of 1, and the raw request name as the current item.
                    taskInfo.put("progress", Float.valueOf(0.5F));
                    taskInfo.put("curnumprocessed", Long.valueOf(0L));
                    taskInfo.put("maxnumprocessed", Long.valueOf(1L));
                    taskInfo.put("curitemprocessed", requestName);

                    // Thread entries use the thread name as key and the constant taskid
                    // SecAppServer. That id has no dash, so cancelTask rejects it with
                    // unknownParameterError.
                    taskMap.put(currentThread.getName(), taskInfo);
                }
            }
        }

        return taskMap;
    }

    /**
     * Needs the deleteTask permission. Cancels every session task whose type and hash code both
     * match; if nothing matches, the call ends without error.
     */
    private final void cancelTask(String viewId, AppContext context, Connection conn) throws ErrorCodeException {
        if( !AccessChecker.hasPermission("welroren.secsignid.rest.v1.Task.deleteTask", (RequestContext) context, conn) ) {
            throw new ErrorCodeException("User '" + AccessChecker.getUserName() + "' is not allowed to stop a running task.", 403);
        }

        // The limit of 2 splits at the first dash only, so a negative hash survives: Import--42
        // yields Import and -42. An id without a dash yields one part and is rejected.
        String[] info = viewId.split("-", 2);
        if( info == null || info.length != 2 ) {
            throw unknownParameterError();
        }

        String type = info[0];
        int hashCode = Integer.parseInt(info[1]);
        Logger.logVerbose("Cancel processing of task " + viewId);

        SecSignIdWebServer[] tasks = getSessionServer().getCookies();

        for( SecSignIdWebServer task : tasks ) {
            if( task == null || task.equals(this) ) {
                continue;
            } else if( task.getTaskType().equals(type) && task.hashCode() == hashCode ) {
                task.cancel();
            }
        }
    }

    @Override
    public StringBuilder getTemplateBuilder() {
        return renderTaskList();
    }

    /**
     * Fills the page header with paging info from resultMap. It then appends one copy of the
     * list-item pattern per entry, filled from that entry's fields, and closes with the list-view
     * end pattern.
     */
    private final StringBuilder renderTaskList() {
        StringBuilder result = this.buildListPage("task");
        Map<String, Object> values = this.addPagingInfo(new HashMap(), this.resultMap);

        StringUtils.insertText(result, values, true);
        List<String> dates = new ArrayList<>(this.resultMap.keySet());
        Collections.sort(dates);
        StringBuilder entryPattern = this.getPatternText("pattern/pattern_task_listitem.html");
        Iterator<String> iterator = dates.iterator();

        while(iterator.hasNext()) {
            String key = iterator.next();
            Map<String, Object> entry = (Map<String, Object>)this.resultMap.get(key);
            StringBuilder currentEntry = new StringBuilder(entryPattern);
            StringUtils.replaceText(currentEntry, this.toStringMap(entry));
            result.append(currentEntry);
        }

        result.append(this.getPatternText("pattern/pattern_listview_end.html"));
        return result;
    }


}
