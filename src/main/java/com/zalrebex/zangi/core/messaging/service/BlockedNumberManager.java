/*
 * Keeps a local store of blocked numbers in step with the server. addNumbers and removeNumbers
 * send the whole list to NetworkService.blockContacts on a background thread. Only when the reply
 * is OK do they insert or delete local rows, back on the main thread. Every other public method
 * reads or writes the same DAO directly, with no server call, and start and stop do no work and
 * just report true.
 */
package com.zalrebex.zangi.core.messaging.service;

import android.content.Context;
import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.database.dao.BlockedNumbersDao;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.BlockNumberService;
import com.zalrebex.zangi.core.util.PhoneNumbers;

import java.io.IOException;
import java.util.List;

public class BlockedNumberManager extends BaseManager implements BlockNumberService {
    Context context;
    /**
     * The one DAO every method goes through; it is built in the constructor, so it is set before
     * any other call.
     */
    BlockedNumbersDao blockNumberStore = null;


    /**
     * Builds the DAO from the application-wide context rather than one passed in.
     */
    public BlockedNumberManager() {
        this.context = ZangiApplication.getContext();
        blockNumberStore = new BlockedNumbersDao(context);
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    @Override
    public void removeNumbers(final List<String> numbers, final String zipCode) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // The cast holds because execute is given an empty Void array, and that array is
                // what arrives here.
                return doRequest((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ServiceResult<Boolean>) result);
            }

            protected ServiceResult<Boolean> doRequest(Void... params) {
                ServiceResult<Boolean> result = null;
                try {
                    // One request carries the whole list with the action "remove"; an IOException
                    // is printed and leaves null.
                    result = NetworkService.getInstance().blockContacts(numbers, "remove", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            protected void handleResult(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                // A null or not-OK reply leaves every local row in place, so the store changes
                // only after the server has accepted the change.
                if (result != null && result.isOk()) {
                    for (int i = 0; i < numbers.size(); i++) {
                        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                        blockNumber.setBlockedNumber(numbers.get(i));
                        blockNumber.setBlockedExField("");
                        blockNumber.setId(PhoneNumbers.toLongNumber(numbers.get(i), zipCode));
                        // Rows hold the number as it was given when it was blocked, so it is
                        // removed by that number.
                        deleteByNumber(numbers.get(i));
                        getAllBlockedNumbers();
                    }
                }
            }
        }.execute(new Void[0]);
    }


    public void deleteByNumber(String number) {
        blockNumberStore.deleteByNumber(number);
    }

    @Override
    public void addNumbers(final List<String> numbers, final String zipCode) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return doRequest((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                handleResult((ServiceResult<Boolean>) result);
            }

            protected ServiceResult<Boolean> doRequest(Void... params) {
                ServiceResult<Boolean> result = null;
                try {
                    result = NetworkService.getInstance().blockContacts(numbers, "add", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return result;
            }

            protected void handleResult(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null && result.isOk()) {
                    for (int i = 0; i < numbers.size(); i++) {
                        ZangiBlockNumber blockNumber = new ZangiBlockNumber();
                        blockNumber.setBlockedNumber(numbers.get(i));
                        blockNumber.setBlockedExField("");
                        // The row id is the number converted by PhoneNumbers.toLongNumber with
                        // zipCode, while the blocked-number field keeps the string as given and
                        // the extra field is empty.
                        blockNumber.setId(PhoneNumbers.toLongNumber(numbers.get(i), zipCode));
                        addBlockedNumber(blockNumber);
                    }
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Clears the local store only; nothing is sent to the server.
     */
    public void deleteAll() {
        blockNumberStore.deleteAll();
    }

    @Override
    public ZangiBlockNumber getBlockedNumber(String id) {
        return blockNumberStore.getById(id);
    }


    /**
     * Inserts without a server request; addNumbers calls it only after the server has accepted the
     * numbers.
     */
    public void addBlockedNumber(ZangiBlockNumber blockNumber) {
        blockNumberStore.insert(blockNumber);
    }

    public List<ZangiBlockNumber> getAllBlockedNumbers() {
        return blockNumberStore.getAll();
    }

}
