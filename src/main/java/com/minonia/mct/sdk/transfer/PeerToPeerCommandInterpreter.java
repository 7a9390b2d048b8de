/*
 * Fetches one data set from the connected peer and stores it as a local file, choosing the kind of
 * request from the suffix of the file's object id. downloadFile sends one Client request per data
 * kind. Each request's callback saves the incoming stream with receiveFile and may check or
 * rewrite the saved file with isValidBinaryFile, isValidJsonFile or stripVcfGarbage. The callback
 * then reports onStart, onSettings or onError to the caller's TransferCallback. Message-type
 * requests share downloadViaPeer, and downloadByType renames the type when the engine's version
 * comparison returns 1.
 */
package com.minonia.mct.sdk.transfer;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.minonia.mct.sdk.interfaces.RemoteStorageManager;
import com.minonia.mct.sdk.io.ILocalStorage;
import com.minonia.p2p.Client;
import com.minonia.p2p.callbacks.IGetApplicationShortcutsCallback;
import com.minonia.p2p.callbacks.IGetCallsCallback;
import com.minonia.p2p.callbacks.IGetContactsCardsCallback;
import com.minonia.p2p.callbacks.IGetMessageAttachmentsCallback;
import com.minonia.p2p.callbacks.IGetMessagesCallback;
import com.minonia.p2p.callbacks.IGetSettingsCallback;
import com.minonia.p2p.common.P2PException;
import com.minonia.p2p.containers.settings.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;

/** Downloads files from the peer over the Peer Transport. */
public class PeerToPeerCommandInterpreter extends PeerToPeer {
  /**
   * Constructor of the class.
   *
   * @param client the Client instance.
   */
  protected PeerToPeerCommandInterpreter(
      Client client, ILocalStorage iLocalStorage, int nDownloadTimeoutMsecs) {
    super(client, iLocalStorage, nDownloadTimeoutMsecs);
  }

  /**
   * The end of file.getObjId() selects the request, and the same id is the local path the received
   * data is written to. Each branch keeps its result in a one-element array so the anonymous
   * callback can set it. The branch returns whatever that slot holds when the Client call returns,
   * which is null if no file was stored by then or the file was rejected. Errors from the peer
   * reach the caller only through callback.onError; only an unrecognised suffix throws.
   */
  public final File downloadFile(final File file, final RemoteStorageManager.TransferCallback callback)
      throws RemoteStorageManager.RemoteStorageManagerException {
    final String path = file.getObjId();
    if (path.endsWith(RemoteStorageManager.contactsFileName)) {
      final File[] files = new File[1];

      getClient()
          .getContactsCards(
              timeout,
              new IGetContactsCardsCallback() {
                @Override
                public void onContactCards(int size, final InputStream inputStream) {
                  try {
                    // A failed receive is reported to the callback; files[0] stays null.
                    files[0] = receiveFile(inputStream, path);
                  } catch (final IOException e) {
                    callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                  }

                  if (files[0] != null) {
                    // Rewrites the received contacts file without the bytes in front of the "<?x"
                    // marker. onStart is only signalled when that step reports success; on failure
                    // a log line is written and onError is signalled.
                    boolean b = stripVcfGarbage(files[0].getObjId(), files[0].getObjId());
                    if (!b) {
                      client.getLogger().log("issue with contacts vcf startd recover");
                      callback.onError(null);

                    }
                    else {
                      client.getLogger().log("issue with contacts vcf from onSuccess=");
                      callback.onStart();
                    }
                  }
                }

                @Override
                public void onError(final P2PException exception) {
                  callback.onError(new RemoteStorageManager.RemoteStorageManagerException(exception));
                }

                @Override
                public void onComplete() {
                  // empty
                }
              });

      return files[0];
    } else if (path.endsWith(RemoteStorageManager.callLogsFileName)) {
      // depending on the peer version, call logs are fetched through the messages request
      if (getClient().getEngine().compareVersion(getClient().getVersion()) == 1) {
        // When compareVersion returns 1, call logs are requested through getMessages with type
        // "call" and get downloadViaPeer's text-then-JSON check instead of the branch below.
        return downloadViaPeer(path, "call", callback);
      }
      final File[] files = new File[1];

      getClient()
          .getCalls(
              timeout,
              -1,
              new IGetCallsCallback() {
                @Override
                public void onCallsStream(final InputStream inputStream) {
                  try {
                    files[0] = receiveFile(inputStream, path);
                  } catch (final IOException e) {
                    // empty
                  }
                  if (files[0] != null) {
                    // Call logs are kept only if every scanned byte is printable ASCII, LF or CR.
                    // Unlike downloadViaPeer there is no JSON fallback, so a rejected file is
                    // deleted from disk and null is returned.
                    final boolean validJsonFile = isValidBinaryFile(files[0].getObjId());
                    if (!validJsonFile) {
                      callback.onError(null);
                      client.getLogger().log("File corrupted - deleting " + path);
                      files[0] = null;
                      new java.io.File(path).delete();
                    } else {
                      callback.onStart();
                    }
                  } else {
                    // A receive failure is swallowed above, so the caller only sees onError(null)
                    // here, with no exception attached.
                    callback.onError(null);
                  }
                }

                @Override
                public void onError(final P2PException exception) {
                  callback.onError(new RemoteStorageManager.RemoteStorageManagerException(exception));
                }

                @Override
                public void onComplete() {

                }
              });

      return files[0];
    } else if (path.endsWith(RemoteStorageManager.smsFileName)) {
      // SMS and MMS go through downloadByType, which may rename the type before the getMessages
      // request.
      return downloadByType(path, "sms.sync", callback);
    } else if (path.endsWith(RemoteStorageManager.mmsFileName)) {
      return downloadByType(path,"mms.sync", callback);
    } else if (path.endsWith(RemoteStorageManager.mmsAttachmentsFileName)) {
      final File[] files = new File[1];

      getClient()
          .getMessageAttachments(
              timeout,
              new IGetMessageAttachmentsCallback() {
                @Override
                public void onAttachmentsStream(final InputStream inputStream) {
                  try {
                    files[0] = receiveFile(inputStream, path);
                  } catch (final IOException e) {
                    // empty
                  }

                  // Attachments are accepted without any content check once receiveFile yields a
                  // file.
                  if (files[0] != null) {
                    callback.onStart();
                  } else {
                    callback.onError(null);
                  }
                }

                @Override
                public void onError(final P2PException exception) {
                  callback.onError(new RemoteStorageManager.RemoteStorageManagerException(exception));
                }

                @Override
                public void onComplete() {
                  // empty
                }
              });

      return files[0];
    } else if (path.endsWith(RemoteStorageManager.settingsFileName)) {
      final File[] files = new File[1];

      getClient()
          .getSettings(
              timeout,
              new IGetSettingsCallback() {
                @Override
                public void onSettings(final Settings settings) {
                  try {
                    // The settings are stored as the bytes of settings.toString(). The caller
                    // receives the Settings object through onSettings, and this branch never calls
                    // onStart.
                    files[0] =
                        receiveFile(
                            new ByteArrayInputStream(settings.toString().getBytes()), path);
                    callback.onSettings(settings);
                  } catch (final IOException e) {
                    callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                  }
                }

                @Override
                public void onError(final P2PException exception) {
                  callback.onError(new RemoteStorageManager.RemoteStorageManagerException(exception));
                }

                @Override
                public void onComplete() {
                  // empty
                }
              });

      return files[0];
    } else if (path.endsWith(RemoteStorageManager.shortcutsFileName)) {
      final File[] files = new File[1];
      getClient()
              .getApplicationShortcuts(timeout, new IGetApplicationShortcutsCallback() {
                @Override
                public void onShortcutsStream(final InputStream inputStream) {
                  try {
                    files[0] = receiveFile(inputStream, path);
                  } catch (final IOException e) {
                    client.getLogger().logException(e);
                    // The exception is passed on without being wrapped. files[0] stays null, so
                    // the check below then also calls onError(null).
                    callback.onError(e);
                  }

                  if (files[0] != null) {
                    callback.onStart();
                  } else {
                    callback.onError(null);
                  }
                }

                @Override
                public void onError(final P2PException exception) {
                  callback.onError(new RemoteStorageManager.RemoteStorageManagerException(exception));
                }

                @Override
                public void onComplete() {
                  // empty
                }
              });
      return files[0];
    } else {
      // Any suffix not matched above ends here, before any request is sent to the peer.
      throw new RemoteStorageManager.RemoteStorageManagerException("PeerToPeerFile objects can only be downloaded");
    }
  }

  // Returns false when a byte outside printable ASCII (other than LF and CR) is found.
  // Both halves of the file are scanned from their ends inwards.
  final boolean isValidBinaryFile(final String fileName ) {
    boolean isBinaryEntry = true;

    final java.io.File file = new java.io.File(fileName);
    byte[] fileData;
    try {
      fileData = readFileBytes(file);

      // Files of zero or one byte are not scanned and count as valid.
      if (fileData.length > 1) {
        final int step = 1;
        final int start_idx = fileData.length;
        final int maxLen = fileData.length / 2;
        final int t_startSearchPosB4 = 0;
        final int t_endSearchPosB4 = maxLen - 1;
        final int t_startSearchPosAfter = maxLen;
        final int t_endSearchPosAfter = fileData.length - 1;
        final int sizeStepArrayCount = 4;
        // Four cursors move in step: the first half is scanned from both ends towards its middle,
        // and so is the second half. For 8 bytes, maxLen is 4, so round one checks 0, 3, 4 and 7,
        // round two checks 1, 2, 5 and 6, and round three does not start because 2 > 1.
        final int[] mSearch_offset = new int[sizeStepArrayCount];
        mSearch_offset[0] = t_startSearchPosB4; // start of the first half
        mSearch_offset[1] = t_endSearchPosB4; // end of the first half
        mSearch_offset[2] = t_startSearchPosAfter; // start of the second half
        mSearch_offset[3] = t_endSearchPosAfter; // end of the second half

        // The loop ends on the first rejected byte or when either pair of cursors crosses.
        while ((true == isBinaryEntry)
            && (mSearch_offset[0] <= mSearch_offset[1])
            && (mSearch_offset[2] <= mSearch_offset[3])) {
          for (int idx = 0; idx < sizeStepArrayCount; ++idx) {
            if ((mSearch_offset[idx] >= 0) && (mSearch_offset[idx] < start_idx)) {
              final int curByte = fileData[mSearch_offset[idx]] & 0xFF;
              // Accepted bytes are 32 to 126 plus LF (10) and CR (13). The 0xFF mask turns
              // negative Java bytes into 128–255, so non-ASCII bytes fail the > 126 test.
              if ((curByte < 32 && curByte != 10 && curByte != 13) || curByte > 126) {
                isBinaryEntry = false;
                client
                    .getLogger()
                    .log(
                        "TESTFORNULLS: FOUND NULL. REJECTING "
                            + curByte
                            + " AT POSITION "
                            + mSearch_offset[idx]);
                // break leaves only the inner for loop; the outer while then stops because
                // isBinaryEntry is now false.
                break;
              }
            }
          }

          mSearch_offset[0] += step;
          mSearch_offset[1] -= step;
          mSearch_offset[2] += step;
          mSearch_offset[3] -= step;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A missing file, or one that reads short, counts as invalid.
      isBinaryEntry = false;
    }


    return isBinaryEntry;
  }

  // Drops the bytes in front of the "<?x" marker and writes the rest to outFileName.
  private boolean stripVcfGarbage(String inFileName, String outFileName) {



    byte[] outFileData = null;
    java.io.File file = new java.io.File(inFileName);
    try {
      byte[] fileData = readFileBytes(file);
      // Files of three bytes or fewer are reported as true and left unchanged.
      if (fileData.length > 3) {
        // hasgb counts the positions before the first "<?x", and cacheResult becomes false as soon
        // as one such position is seen.
        int hasgb = 0;
        boolean cacheResult = true;
        // The loop stops two bytes before the end so that i + 2 stays in range. Each position
        // before the marker adds one log line.
        for (int i = 0; i + 2 < fileData.length; i++) {
          // look for the "<?x" marker


          int ch = fileData[i] & 0xFF;
          int ch2 = fileData[i + 1] & 0xFF;
          int ch3 = fileData[i + 2] & 0xFF;
          if (ch == '<' && ch2 == '?' && ch3 == 'x') {
            client.getLogger().log("issue with contacts vcf found goodchars at="+ i+ " count= " + hasgb);

            break;
          }
          else {
            hasgb++;
            cacheResult = false;
            client.getLogger().log("issue with contacts vcf found bad chars at="+ i+ " count= " + hasgb);

          }
        }
        // No marker found: the file is kept as it is.
        if (hasgb + 2 >= fileData.length) {
          // With no marker every position is counted, so hasgb ends at length - 2. For 10 bytes
          // that is 8, and 8 + 2 >= 10 resets it.
          hasgb = 0;
          cacheResult = true;
        }
        // Output length is fileData.length - hasgb, and it copies from index hasgb. For 10
        // bytes with the marker at 2, it copies 8 bytes starting at index 2.
        if (hasgb > 0) {
          // clean...
          outFileData = new byte[fileData.length-hasgb];
          int offset = 0;
          // Bytes are copied one at a time. If a copy throws, the loop stops and the partly filled
          // array is still written.
          while (offset < outFileData.length) {
            try {
              outFileData[offset] = fileData[offset + hasgb];
              offset++;
            } catch (Exception exception) {
              System.out.println("issue with vcf final_res exc" + exception.getMessage());
              break;
            }
          }
          try {
            // The target is deleted and the thread pauses 500 ms before writing. A failure here is
            // only logged, and the write is still attempted. downloadFile passes the same name for
            // input and output, so this replaces the received file.
            new java.io.File(outFileName).delete();
            Thread.sleep(500);

          } catch (java.lang.Exception ee) {
            client.getLogger().log("issue with contacts vcf issue with vcf from writing file" + ee.toString());

          }
          try {
            java.io.File outFile = new java.io.File(outFileName);
            OutputStream os = new FileOutputStream(outFile);
            os.write(outFileData);
            os.close();
            // True is returned only when the trimmed data has been written; a failure while
            // opening or writing the file returns false.
            return true;
          }
          catch (java.lang.Exception ee) {
            client.getLogger().log("issue with contacts vcf issue with vcf from writing file" + ee.toString());
              return false;
          }
        }
       // Reached only when the data already starts with the marker or has none (hasgb is 0), so
       // this is true.
       return cacheResult;

      }

      return true; // nothing to strip
    } catch (IOException e) {
      // A read failure is logged and falls through to return false, so the contacts branch signals
      // onError.
      client.getLogger().log("issue with contacts vcf exception with vcf from writing file" + e.toString());

      e.printStackTrace();
    }
    return false;

  }

  // Reads all bytes of a file into a byte array.
  private static byte[] readFileBytes(java.io.File file) throws IOException{
    // The length is read once before reading and capped at Integer.MAX_VALUE, so a larger file
    // yields only that many bytes.
    long len = file.length();
    if (len > Integer.MAX_VALUE) {
      len = Integer.MAX_VALUE;
    }
    int nInputLen = (int)len;
    byte[] outData = new byte[nInputLen];
    int offset = 0;
    InputStream is = new FileInputStream(file);
    try{
      while (offset < outData.length) {
        // read may return fewer bytes than asked, so the loop continues until the array is full or
        // the stream signals its end with -1.
        int nReadBytesSize = is.read(outData, offset, outData.length - offset);
        if (nReadBytesSize < 0){
          break;
        }
        offset += nReadBytesSize;
      }
    }finally{
      is.close();
    }
    if (offset < outData.length) {
      // A file that shrank after its length was taken ends the loop early and is reported here.
      // isValidBinaryFile then returns false and stripVcfGarbage returns false.
      throw new IOException("Could not completely read file " + file.getName());
    }
    return outData;
  }

  /**
   * Reads the file line by line, joins the lines with "\n" and passes the text to Gson's
   * JsonParser. The file counts as JSON when parsing raises no JsonSyntaxException. The parsed
   * result is discarded.
   */
  final boolean isValidJsonFile(final String fileName) {
    boolean isJsonEntry = false;

    try {

      final FileInputStream fileInputStream = new FileInputStream(fileName);
      final BufferedReader br = new BufferedReader(new InputStreamReader(fileInputStream));
      String line = br.readLine();
      final StringBuilder listTextBuilder = new StringBuilder();

      while (line != null) {
        listTextBuilder.append(line).append("\n");
        line = br.readLine();
      }

      final String jsonFileData = listTextBuilder.toString();

      final JsonParser jsonParser = new JsonParser();
      jsonParser.parse(new StringReader(jsonFileData));
      isJsonEntry = true;
    } catch (final JsonSyntaxException jsonException) {
      // done with parsing, this is not a valid json object.
      client.getLogger().log("Not a valid Json File: " + fileName + " " + jsonException.getMessage());
    } catch (IOException e) {
      // A missing or unreadable file is logged and yields false.
      client.getLogger().log("IOException:"+ fileName + " " + e.getMessage());
    }

    return isJsonEntry;
  }



  /**
   * Adjusts the message type for the peer before delegating to downloadViaPeer. With
   * compareVersion equal to 1, "sms.sync" is sent as "sms". For any other result, or for any other
   * type, the type is passed through unchanged.
   */
  private File downloadByType(final String path, final String type, final RemoteStorageManager.TransferCallback callback) {
    String mtype = type;
    if (getClient().getEngine().compareVersion(getClient().getVersion()) == 1) {
      // this peer version takes plain "sms" / "mms" as the type
        if (type.equals("sms.sync")) {
          mtype = "sms";
        }
        else if (type.equals("mms.sync")) {
          mtype = "mms";
        }
      }
    return downloadViaPeer(path, mtype,callback);
  }

  /**
   * Serves SMS, MMS and, when compareVersion returns 1, call logs. It requests messages of the
   * given type and keeps the received file if it passes the printable-text scan or, failing that,
   * parses as JSON.
   */
  private File downloadViaPeer(final String path, final String type, final RemoteStorageManager.TransferCallback callback) {
    final File[] files = new File[1];

    getClient()
        .getMessages(
            timeout,
            type,
            new IGetMessagesCallback() {

              @Override
              public void onMessagesStream(final InputStream inputStream) {
                try {
                  files[0] = receiveFile(inputStream, path);
                  // The text scan runs first. JSON parsing is tried only when that scan finds a
                  // byte outside printable ASCII, so a JSON file containing such bytes can still
                  // be kept.
                  final boolean validBinaryFile = isValidBinaryFile(files[0].getObjId());
                  if (!validBinaryFile) {
                    // is it a valid json file
                    final boolean validJsonFile = isValidJsonFile(files[0].getObjId());
                    if (!validJsonFile) {
                      callback.onError(null);
                      client.getLogger().log("File corrupted - deleting " + path);
                      files[0] = null;
                      // A file that fails both checks is deleted from path after onError(null) is
                      // signalled, and files[0] is cleared so the method returns null.
                      new java.io.File(path).delete();
                    } else {
                      client.getLogger().log("File not corrupted - keeping " + path);
                      callback.onStart();
                    }
                  } else {
                    callback.onStart();
                  }
                } catch (final IOException e) {
                  // When receiveFile throws, files[0] stays null and the IOException is wrapped
                  // before it reaches the caller.
                  callback.onError(new RemoteStorageManager.RemoteStorageManagerException(e));
                }
              }

              @Override
              public void onError(final P2PException exception) {
                callback.onError(new RemoteStorageManager.RemoteStorageManagerException(exception));
              }

              @Override
              public void onComplete() {
                // empty
              }
            });

    return files[0];
  }

}
