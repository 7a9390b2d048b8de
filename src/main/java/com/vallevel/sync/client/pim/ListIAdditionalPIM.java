/*
 * Spreads each contact-sync call over a list of IAdditionalPIM handlers so the caller can treat
 * them as one. Calls that act on data go to every handler in insertion order: init, load, save,
 * delete, the batch calls and the status calls. Queries stop at the first handler that answers,
 * which is one that says yes, one whose getType equals the field, or one that returns a
 * non-negative value. The list and the Context passed to init are the shared state, and a handler
 * added after init is not initialised by this class.
 */
package com.vallevel.sync.client.pim;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.SyncException;
import com.vallevel.sync.client.engine.engineclient.TSyncId;
import com.vallevel.sync.client.engine.engineclient.TSyncItem;
import com.vallevel.sync.client.pim.api.IAdditionalPIM;
import com.vallevel.sync.client.pim.api.IFields;
import com.vallevel.sync.client.pim.api.PIMItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListIAdditionalPIM
{
    /**
     * Handlers in insertion order. That order decides which handler answers a first-match query
     * and the order of broadcast side effects. Duplicates are allowed, so a handler added twice is
     * called twice.
     */
    private ArrayList<IAdditionalPIM>    additionalPims;

    /**
     * Read once from BPimConnector.LOCAL_DEBUG when the class loads, and it only gates the debug
     * logs.
     */
    private static boolean              localDebug = BPimConnector.LOCAL_DEBUG;

    /**
     * Kept from init and handed to each handler's init, and nothing else in this class reads it.
     */
    private Context                     context;



    public ListIAdditionalPIM()
    {
        additionalPims = new ArrayList<IAdditionalPIM>();
    }
    
    /**
     * Removes the handlers but keeps the stored Context.
     */
    public final void clear()
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - clear : ");

        if (additionalPims != null)
        {
            additionalPims.clear();
        }
        else
            Log.e(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - clear error mListIAdditionalPIM null");
        
    }

    /**
     * Refuses null, so the loops below never call through a null element added here. Returns true
     * when the handler is stored and false when the argument is null.
     */
    public final boolean add(IAdditionalPIM iAdditionalPIM)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - add : ");
        
        boolean ret = false;
        if (iAdditionalPIM != null)
        {
            if (additionalPims != null)
            {
                ret = additionalPims.add(iAdditionalPIM);
            }
            else
                Log.e(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - add error mListIAdditionalPIM null");
        }
        else
        {
            Log.e(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - add error paremeter null");
        }
        return ret;
    }

    /**
     * Should follow the add calls, because only handlers already in the list at this point receive
     * init.
     */
    public final void init(Context context)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - init : ");
        
        this.context = context;
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.init(this.context);
            }
        }
    }

    /**
     * Sums the handlers' counts, so handlers reporting 3 and 2 give 5, and with no handlers the
     * result is 0.
     */
    public final int supportedFieldsCount()
    {
        int iSupFields = 0;

        if (additionalPims != null)
        {

            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                iSupFields += pim.supportedFieldsCount();
            }

        }
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - supportedFieldsCount : iSupFields " + iSupFields);
        return iSupFields;
    }

    /**
     * Whether a feature, named by the field id of the additional PIM that offers it (1411 the
     * photo hash), is available in the given mode.
     */
    public final boolean isFeatureEnabled(int a_Feature, int a_Mode)
    {
        // Passes the mode in the data-type slot of isSupported, so a feature counts as enabled
        // when any handler supports that field with that value.
        return isSupported(a_Feature, a_Mode);
    }

    /**
     * Returns true as soon as one handler supports the field and data type, and later handlers are
     * not asked. Returns false when the list is empty.
     */
    public final boolean isSupported(int a_Field, int a_FieldDataType)
    {
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if(pim.isSupported(a_Field, a_FieldDataType)) return true;
            }
        }
        return false;
    }

    /**
     * Each handler adds its own fields into the same BFields, in list order.
     */
    public final void getFields(BFields fields)
    {
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.getFields(fields);
            }
        }
    }

    /**
     * The position is threaded through the handlers, and each one starts at the value the previous
     * one returned. With a_Pos 4, if the first handler returns 6 the second starts at 6, and the
     * last handler's result is returned. With no handlers a_Pos comes back unchanged.
     */
    public final int getFilledFields(int[] a_Data, int a_Pos)
    {
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                a_Pos = pim.getFilledFields(a_Data, a_Pos);
            }
        }
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - supportedFieldsCount : pos " + a_Pos);
        return a_Pos;
    }

    /**
     * Only a handler whose getType equals the field is asked. If several match, the last one's
     * count is kept, and 0 means either that no handler matched or that the matching one reported
     * none.
     */
    public final int countValues(int a_Field)
    {
        int icountValues = 0;
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if(a_Field == pim.getType())
                    icountValues = pim.countValues(a_Field);
            }
        }
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - supportedFieldsCount : icountValues " + icountValues);
        return icountValues;
    }

    /**
     * Every handler loads from the same item, mapper and sync item, and a_Truncate is passed on
     * unchanged.
     */
    public final void load(PIMItem a_PimItem, IFields a_FieldMapper, TSyncItem a_SyncItem, boolean a_Truncate)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - load : a_RawContactId ");
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.load(a_PimItem, a_FieldMapper, a_SyncItem, a_Truncate);
            }
        }
    }

    /**
     * The same Cursor goes to each handler in turn, so any handler that moves it changes the row
     * the next handler sees.
     */
    public final void loadContactData(PIMItem a_PimItem, Cursor contactCursor)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - loadContactData");
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.loadContactData(a_PimItem, contactCursor);
            }
        }
    }

    /**
     * Every handler gets the same batch operations index.
     */
    public final void saveContactData(PIMItem a_PimItem, Cursor contactCursor, int a_BatchOperationsIndex)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - saveContactData");
                
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.saveContactData(a_PimItem, contactCursor, a_BatchOperationsIndex);
            }
        }
    }

    /**
     * Every handler saves under the same id, new-item flag and resource.
     */
    public final void save(String a_Id, IFields a_FieldMapper, boolean a_IsNewItem, String a_Resource)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - save()");
                
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.save(a_Id, a_FieldMapper, a_IsNewItem, a_Resource);
            }
        }
    }

    /**
     * An exception from one handler ends the loop, so handlers later in the list are not asked to
     * delete that id.
     */
    public final void delete(String a_Id) throws SyncException
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - delete : a_Id " + a_Id);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.delete(a_Id);
            }
        }
    }

    /**
     * The first handler whose type equals the field answers, even if its answer is 0. The result
     * is also 0 when no handler matches.
     */
    public final long getDate(int a_Field, int a_Index)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - getDate : a_Field " + a_Field);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if(a_Field == pim.getType())
                    return pim.getDate(a_Field, a_Index);
            }
        }
        return 0;
    }

    /**
     * The first handler whose type matches answers. The result is null when no handler's type
     * equals the field.
     */
    public final String[] getStringArray(int a_Field, int a_Index)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - getStringArray : a_Field " + a_Field);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if(a_Field == pim.getType())
                    return pim.getStringArray(a_Field, a_Index);
            }
        }
        return null;
    }

    /**
     * Unlike the getters, this does not stop at the first match: every handler whose type equals
     * the field receives the date.
     */
    public final void setDate(int a_Field, int a_Index, int a_Attributes, long a_Values)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - setDate : a_Field " + a_Field + " a_Index 0 a_Attributes " + a_Attributes + " a_Values " + a_Values);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if(a_Field == pim.getType())
                {
                    // Index 0 is sent whatever a_Index holds.
                    pim.setDate(a_Field, 0, a_Attributes, a_Values);
                }
            }
        }
    }

    /**
     * Sends the array to every handler whose type equals the field, not only the first.
     */
    public final void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - setStringArray : a_Field " + a_Field + " a_Index 0 a_Attributes " + a_Attributes );
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if(a_Field == pim.getType())
                {
                    // As in setDate, index 0 is sent in place of a_Index.
                    pim.setStringArray(a_Field, 0, a_Attributes, a_Values);
                }
            }
        }
    }

    /**
     * Uses the same first-match rule as getDate, and returns null when nothing matches.
     */
    public final String getString(int a_Field, int a_Index)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - getString : a_Field " + a_Field);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if(a_Field == pim.getType())
                {
                    return pim.getString(a_Field, a_Index);
                }
            }
        }
        return null;
    }

    /**
     * Every matching handler receives the value at index 0.
     */
    public final void setString(int a_Field, int a_Index, int a_Attributes, String a_Values)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - setString : a_Field " + a_Field + "a_Index 0a_Attributes"+ a_Attributes + "a_Values" + a_Values.toString());
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if(a_Field == pim.getType())
                {
                    pim.setString(a_Field, 0, a_Attributes, a_Values);
                }
            }
        }
    }

    /**
     * A negative result means that handler does not know the field, so the next handler is asked.
     * Handlers returning -1 and then 2 give 2. If all return -1 the result is 0, the same value a
     * handler could return itself.
     */
    public final int getFieldDataType(int a_Field)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - getFieldDataType : a_Field " + a_Field);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                int ret = pim.getFieldDataType(a_Field);
                if ( ret >=0) return ret;

            }
        }
        return 0;
    }

    /**
     * Same negative means skip rule as getFieldDataType, with zero as the fallback.
     */
    public final int getAttributes(int a_Field, int a_Index)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - getAttributes : a_Field " + a_Field + "a_Index "+ a_Index);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                int ret = pim.getAttributes(a_Field, a_Index);
                if (ret >=0) return ret;
            }
        }
        return 0;
    }

    /**
     * Uses the same skip-negative rule: the first size at or above 0 wins, and otherwise the
     * result is 0.
     */
    public final int stringArraySize(int a_Field)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - getAttributes : a_Field " + a_Field);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                int ret = pim.stringArraySize(a_Field);
                if(ret >=0) return ret;
            }
        }
        return 0;
    }

    /**
     * Returns true once any handler reports the field as compound, and false for an empty list.
     */
    public final boolean isCompound(int a_Field)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - getAttributes : a_Field " + a_Field);
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                if ( pim.isCompound(a_Field)) return true;
            }
        }
        return false;
    }

    /**
     * Every handler receives the same item reference.
     */
    public final void setPimItem(PIMItem joinedPIMItem)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - setItem()");
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.setPimItem(joinedPIMItem);
            }
        }
    }

    /**
     * Each handler receives the return code for the sync id, whether or not it holds data for that
     * item.
     */
    public final void itemStatus(TSyncId a_SyncId, int a_ReturnCode)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - itemStatus()");
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.itemStatus(a_SyncId, a_ReturnCode);
            }
        }
    }

    /**
     * Each start should be matched by batchModeEnd so every PIM can close its batch.
     */
    public final void batchModeStart(List<String> a_ItemIds, IFields fields)
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - batchModeStart()");
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                // Every handler receives the same id list and field mapper.
                pim.batchModeStart(a_ItemIds,  fields);
            }
        }
    }

    /**
     * Ends the batch on each handler in the same list order that was used to start it.
     */
    public final void batchModeEnd()
    {
        if(localDebug) Log.d(CoreConfig.logTag, "SYNC - ListIAdditionalPIM - batchModeEnd()");
        
        if (additionalPims != null)
        {
            for (Iterator<IAdditionalPIM> iter = additionalPims.iterator(); iter.hasNext();)
            {
                IAdditionalPIM pim = iter.next();
                pim.batchModeEnd();
            }
        }
    }

   
}
