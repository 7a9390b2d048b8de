/*
 * Gathers content-provider operations for one authority and applies them with applyBatch, while
 * separately grouping ContentValues by URI for bulkInsert. Callers bracket related operations with
 * startSet and endSet; each set is keyed by its start position in the pending list and gets an id,
 * either supplied or taken from its first operation. Pending operations flush once more than 400
 * are queued, but only between sets, and commit flushes bulk inserts, then the remaining
 * operations. Outcomes accumulate in one BatchModeResult: real row ids for virtual insert ids, and
 * error codes per set id.
 */
package com.vallevel.tools.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector.BatchModeResult;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "Batch collector" implementation for provider ordered-calls. Also supports bulk inserts.
 */
public class BatchModeCollector implements IBatchModeCollector {
    private static final String			TAG = "BatchModeCollector - ";
    private static final boolean		LOCAL_DEBUG = CoreConfig.DEBUG ? false : false;

    /**
     * Placeholder stored for a virtual id until a successful flush replaces it with the inserted
     * row id.
     */
    private static final String		EMPTY_ID = "empty";
    private static final int		INVALID_VIRTUAL_ID = -1;
    private static final int		INVALID_INDEX = -1;

    // pending operations beyond this count trigger a flush
    private static final int		BATCH_MODE_MAX_OPS = 400;
    /**
     * Code recorded in cmdErrors for each set whose batch threw.
     */
    private static final int		COMMAND_FAILED = 500;

    private String  _authority;
    private Context _context;

    /**
     * Maps the position of each set's first operation in _ops to that set's id; cleared together
     * with _ops on every flush.
     */
    private SparseArray<String>		_setIds;
    private ArrayList<ContentProviderOperation>    _ops;
    private Map<Uri, List<ContentValues>> _bulkValues;

    private BatchModeResult 		_results;
    private int						_startSetIndex;
    /**
     * Counts down from -1; each unnamed set started by an insert takes the next lower value, so
     * the first is -2.
     */
    private int						_virtualId;

    // Public methods.

    /** Constructor. */
    public BatchModeCollector(Context context,
                              String  authority
    ) {
        _context = context;
        _authority = authority;
        _ops = new ArrayList<ContentProviderOperation>();
        _bulkValues = new HashMap<Uri, List<ContentValues>>();
        _results = new BatchModeResult();
        _virtualId = INVALID_VIRTUAL_ID;
        _setIds = new SparseArray<String>();
        _startSetIndex = INVALID_INDEX;
    }

    /**
     * The given id is stored at the start position, so add will not derive one for this set.
     */
    @Override
    public int startSet(String setId) {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "startSet, with setId=" + setId);

        int startIndex = startSet();
        _setIds.put(_startSetIndex, setId);

        return startIndex;
    }

    /**
     * Sets do not nest: a second call before endSet moves the start to the current size.
     */
    @Override
    public int startSet() {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "startSet");

        _startSetIndex = _ops.size();
        return _startSetIndex;
    }

    /**
     * Equals the index the next queued operation will have in the batch, usable as a
     * back-reference index while no flush intervenes.
     */
    @Override
    public int getNextOperationPosition() {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "getNextOperationPosition");

        return _ops.size();
    }

    @Override
    public void endSet() {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "endSet");

        // No operation was added since startSet, so an id given to startSet(String) is dropped
        // rather than left keyed at the next set's first position.
        if (_startSetIndex == _ops.size()) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, TAG + "endSet: empty set detected.");
            _setIds.delete(_startSetIndex);
        }
        _startSetIndex = INVALID_INDEX;

        // Flushing only after a set closes keeps all of a set's operations in one applyBatch; for
        // example 401 pending operations trigger a flush and 400 do not.
        if (_ops.size() > BATCH_MODE_MAX_OPS) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, TAG + "endSet: flush batch list");
            flushOps();
        }
    }

    @Override
    public int addInsert(ContentProviderOperation op) {
        return add(op, OpType.TYPE_INSERT);
    }

    /**
     * Values are grouped per URI and sent only at commit; they do not count toward the
     * 400-operation limit and yield no ids.
     */
    @Override
    public void addInsert(Uri uri, ContentValues values) {
        //queue for bulk insert
        List<ContentValues> mapValues = _bulkValues.get(uri);

        if(mapValues == null){
            mapValues = new ArrayList<ContentValues>();
            _bulkValues.put(uri, mapValues);
        }

        mapValues.add(values);
    }

    @Override
    public void addUpdate(ContentProviderOperation op) {
        add(op, OpType.TYPE_UPDATE);
    }

    @Override
    public void addDelete(ContentProviderOperation op) {
        add(op, OpType.TYPE_DELETE);
    }

    // Internal methods.

    private int add(ContentProviderOperation op, OpType opType) {
        // Stays -1 except for the insert that names an unnamed set, which returns its virtual id.
        int virtualId = INVALID_VIRTUAL_ID;

        // Outside a set, a flush runs before adding when more than 400 operations are pending.
        if ((_startSetIndex == INVALID_INDEX) && (_ops.size() > BATCH_MODE_MAX_OPS)) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, TAG + "add: flush batch list");
            flushOps();
        }

        // A set without an id takes one from its first operation; any later operation in a still
        // unnamed set throws IllegalAccessError.
        if ((_startSetIndex != INVALID_INDEX) && (_setIds.get(_startSetIndex) == null)) {
            if (_startSetIndex != _ops.size()) {
                Log.e(CoreConfig.logTag, TAG + "add: set doesn't have id.");
                throw new IllegalAccessError(TAG + "add: set doesn't have id.");
            }

            String setId;
            if (opType == OpType.TYPE_INSERT) {
                // Pre-decrement: with _virtualId at -1, the first insert-started set gets -2 and
                // the set id "-2".
                virtualId = --_virtualId;
                setId = String.valueOf(_virtualId);

                // Also store this ID now.
                if (_results.mapVirtualIds == null)
                    _results.mapVirtualIds = new HashMap<String, String>(BATCH_MODE_MAX_OPS);
                _results.mapVirtualIds.put(setId, EMPTY_ID);
            } else {
                // For an update or delete the set id is the last segment of the operation's URI,
                // e.g. "42" for a URI ending in /42.
                Uri uri = op.getUri();
                setId = uri.getLastPathSegment();
            }
            _setIds.put(_startSetIndex, setId);
        }

        _ops.add(op);
        return virtualId;
    }

    public void flushOps() {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "flushOps: # of ops = " + _ops.size() + " for authority " + _authority);

        try {
            if (CoreConfig.verbose)
                SqlTools.logCall(TAG, "flushOps applyBatch", StackTools.getCallerLocation());

            ContentProviderResult[] results = _context.getContentResolver().applyBatch(_authority, _ops);
            // Ids are resolved only when every operation returned a result; otherwise the virtual
            // ids keep EMPTY_ID.
            if ((results != null) && (results.length == _ops.size())) {
                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.logTag, TAG + "flushOps: flush entirely succeeded.");

                // For all "insert" requests, let's get ID now.
                int index;
                if ((_results.mapVirtualIds != null) && (_setIds != null)) {
                    String setId;
                    // Each set whose id is a virtual id takes the URI of the result at its start
                    // index, which is the insert that created that id; e.g. a set at 0 with id
                    // "-2" and results[0] ending in 17 maps "-2" to "17".
                    for (int i = 0; i < _setIds.size(); i++) {
                        index = _setIds.keyAt(i);
                        setId = _setIds.valueAt(i);

                        if (_results.mapVirtualIds.containsKey(setId)) {
                            Uri uriInserted = results[index].uri;
                            String lastPathSegment = uriInserted.getLastPathSegment(); // last path segment = ID!
                            _results.mapVirtualIds.put(setId, lastPathSegment);
                        }
                    }
                }

            }
        } catch (Exception e) {
            // On failure each set with pending operations is marked failed, and its virtual id
            // keeps EMPTY_ID.
            Log.e(CoreConfig.logTag, TAG + "flushOps: Exception while applying batch.", e);

            if (_results.cmdErrors == null)
                _results.cmdErrors = new HashMap<String, Integer>(_ops.size());

            String setId = null;
            for (int i = 0; i < _ops.size(); i++) {
                // The previous set id is passed as default, so each position inherits the id of
                // the nearest set starting at or before it; operations before any set map to a
                // null key.
                setId = _setIds.get(i, setId);
                if (!_results.cmdErrors.containsKey(setId))
                    _results.cmdErrors.put(setId, COMMAND_FAILED);
            }
        }

        // Cleared whether or not the batch succeeded, since set keys are positions in the list
        // being discarded.
        _setIds.clear();
        _ops.clear();
    }

    private void flushBulks() {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "flushBulks: # of bulks = " + _bulkValues.size());

        if (_bulkValues.size() > 0) {

            //for each URI
            for (Map.Entry<Uri, List<ContentValues>> values : _bulkValues.entrySet()) {
                // Each URI's list is copied to an array and emptied before bulkInsert; the
                // inserted count is only logged, and exceptions are not caught here, so they reach
                // the caller of commit.
                ContentValues[] outValues = new ContentValues[values.getValue().size()];
                values.getValue().toArray(outValues);
                values.getValue().clear();

                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.logTag, TAG + "flushOps: bulk size = " + outValues.length + " for URI " + values.getKey());

                if (CoreConfig.verbose)
                    SqlTools.logCall(TAG, "flushBulks bulkInsert", StackTools.getCallerLocation());

                int outInserted = _context.getContentResolver().bulkInsert(values.getKey(), outValues);
                if (LOCAL_DEBUG)
                    Log.d(CoreConfig.logTag, TAG + "flushOps: # of successfully inserted = " + outInserted);
            }
            _bulkValues.clear();
        }
    }


    @Override
    public BatchModeResult commit() {
        if (LOCAL_DEBUG)
            Log.d(CoreConfig.logTag, TAG + "commit.");

        _startSetIndex = INVALID_INDEX;

        //flush bulk inserts first, then the batch operations
        if (_bulkValues.size() > 0) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, TAG + "commit: flush bulks.");
            flushBulks();
        }

        if (_ops.size() > 0) {
            if (LOCAL_DEBUG)
                Log.d(CoreConfig.logTag, TAG + "commit: flush ops.");
            flushOps();
        }

        // The collector is single-use: after commit the lists are null, so further add or commit
        // calls fail on them.
        _bulkValues = null;
        _ops = null;

        return _results;
    }

}
