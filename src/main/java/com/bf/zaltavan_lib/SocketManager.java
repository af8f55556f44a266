/*
 * Keeps one TCP connection to a device whose address and port come from stored preferences, sends
 * framed text commands over it, and turns received bytes into display lines, annunciator flags,
 * device details and queued weight records. start() launches a NetworkTask whose background thread
 * connects, sends a burst of queries and then blocks reading. Each chunk it reads is handed to
 * onProgressUpdate on the main thread, which appends it to a buffer and parses it. A timer sends
 * the enquiry command every 2 seconds, and a send that finds no connected socket stops with the
 * timer kept and calls start() again, so the timer also drives reconnection.
 */
package com.bf.zaltavan_lib;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;

import com.zaltavan.wifi.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocketManager {
    /**
     * Task for the current connection; start() replaces it, and sendCommand, the send helpers and
     * the keep-alive timer all write through it.
     */
    private NetworkTask networkTask;
    /**
     * Receiver of status codes and parsed results. start() does nothing while this is null, and
     * stop() or stop(false) clears it, which also ends the read loop once its next read returns.
     */
    public ISocketFragment socketFragment;

    /**
     * Single shared instance; all connection state lives on it.
     */
    private static SocketManager current;
    /**
     * Two-digit sequence number appended to short commands; reset to 0 on each start() and wrapped
     * from 99 back to 1 in SendDataToNetwork, so sent values run 01 to 99.
     */
    private int counter;
    /**
     * Socket of the latest task, read by SendDataToNetwork to decide between writing and
     * reconnecting. A finishing task nulls it only if it still holds that task's own socket.
     */
    private Socket nsocket;
    /**
     * Maps each annunciator bit mask to two flags: index 0 is set from the first three characters
     * of an annunciator message and index 1 from the last three. The fill methods replace the
     * whole map, so a reference obtained earlier keeps the old values, and the field is null until
     * the first fill.
     */
    private TreeMap<Integer, Boolean[]> annunciatorTwoStatesDict;

    private boolean alternateAnn = false;
    /**
     * True between start() and stop(); it blocks a second start() and makes sendCommand drop
     * commands while false.
     */
    private boolean isRunning = false;

    private SocketManager() {
    }

    /**
     * Synchronized so two threads calling it at once cannot each create an instance.
     */
    public synchronized static SocketManager getInstance() {
        if (current == null) {
            current = new SocketManager();
        }
        return current;
    }

    /**
     * Ignored when already running or when no fragment is attached. Address and port are read from
     * preferences on every call, so a changed setting takes effect at the next start.
     */
    public void start() {
        if (!isRunning() && socketFragment != null) {
            counter = 0;
            networkTask = new NetworkTask(SettingsManager.getInstance().getIp(socketFragment.getParentActivity().getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE)),
                    SettingsManager.getInstance().getPort(socketFragment.getParentActivity().getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE)));
            // execute() returns at once and the connection is made on a background thread, so
            // isRunning is already true before any socket exists.
            networkTask.execute();
            Log.d(getClass().getName(), "ip: " + SettingsManager.getInstance().getIp(socketFragment.getParentActivity().getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE)));
            isRunning = true;
            socketFragment.setCommStatus("STRT");
            // The timer survives stop(true), which the reconnect path uses, so a restart keeps the
            // existing schedule instead of adding a second one. The first tick comes after 2000
            // ms, then one every 2000 ms.
            if (timer==null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new KeepAliveTimerTask(), 2000, 2000);
                Log.d("restart", "scheduled 10sec restart after STRT");
            } else {
                Log.d("restart", "timer not null in STRT");
            }
        }
    }

    public void stop() {
        stop(false);
    }

    /**
     * keepTimer true is the reconnect case: timer and fragment stay so the next start() can run at
     * once. false is a full shutdown that cancels the timer and detaches the fragment. Does
     * nothing when not running, so a second call has no effect.
     */
    public void stop(boolean keepTimer) {
        if (isRunning()) {
            if (!keepTimer) {
                timer.cancel();
                timer = null;
            }
            isRunning = false;
            if (socketFragment != null) {
                socketFragment.setCommStatus("STOP");
            }

            if (networkTask != null) {
                // cancel(true) interrupts the background thread and makes onCancelled run on the
                // main thread in place of onPostExecute.
                networkTask.cancel(true);
                // Cancelling does not end a blocking read; closing the task's socket does.
                try {
                    if (networkTask.socket != null) networkTask.socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Detached only after STOP was reported, so the fragment still receives that status.
            if (!keepTimer) {
                socketFragment = null;
            }
        }
    }

    /**
     * Drops the command when not running. SendDataToNetwork adds the sequence suffix to commands
     * of at most 5 characters and sends longer ones unchanged.
     */
    public void sendCommand(String command) {
        if (networkTask != null && isRunning) {
            networkTask.SendDataToNetwork(command);
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Returns the live map, not a copy; null before any annunciator message or explicit fill.
     */
    public TreeMap<Integer, Boolean[]> getAnnunciatorTwoStatesDict() {
        return this.annunciatorTwoStatesDict;
    }

    /**
     * Every known bit starts with both flags false; processAnnunciator calls this first so bits
     * missing from a new message are cleared. TreeMap keeps the keys in ascending order.
     */
    public void resetAnnunciatorTwoStatesDict() {
        this.annunciatorTwoStatesDict = new TreeMap<Integer, Boolean[]>();
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_motion_up_1, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_ID_2, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_load_down_4, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_net_down_1, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_PrintRight_1, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_GrossDown_6, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_lb_5, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_kg_5, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_test_2, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_CAL_45, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_colon_45, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_colon_23, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_period_1, new Boolean[]{false, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_period_2, new Boolean[]{false, false});
    }

    /**
     * Both flags true for every bit; processAnnunciator uses this when the first three characters
     * carry all bits of the all-on mask.
     */
    public void allOnAnnunciatorTwoStatesDict() {
        this.annunciatorTwoStatesDict = new TreeMap<Integer, Boolean[]>();
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_motion_up_1, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_ID_2, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_load_down_4, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_net_down_1, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_PrintRight_1, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_GrossDown_6, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_lb_5, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_kg_5, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_test_2, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_CAL_45, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_colon_45, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_colon_23, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_period_1, new Boolean[]{true, true});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_period_2, new Boolean[]{true, true});
    }

    /**
     * Every bit gets the first flag true and the second flag false.
     */
    public void flashingAnnunciatorTwoStatesDict() {
        this.annunciatorTwoStatesDict = new TreeMap<Integer, Boolean[]>();
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_motion_up_1, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_ID_2, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_load_down_4, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_net_down_1, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_PrintRight_1, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_GrossDown_6, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_lb_5, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_kg_5, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_test_2, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_CAL_45, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_colon_45, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_colon_23, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_period_1, new Boolean[]{true, false});
        this.annunciatorTwoStatesDict.put(Constants.ANN_Bit_period_2, new Boolean[]{true, false});
    }

    /**
     * Builds char 16, <SSID=>, the ssid, a comma and the pin if one is given, then char 23; ssid
     * Home with pin 1234 gives <SSID=>Home,1234 between the two control characters. An empty or
     * null ssid builds no command and nothing is sent, and a null pin counts as no pin. Unlike
     * sendCommand this does not check isRunning, and the frame is longer than 5 characters, so it
     * is written without a sequence suffix.
     */
    public void sendChangeSSID(String ssid, String pin) {
        if (ssid == null) {
            ssid = "";
        }
        if (pin == null) {
            pin = "";
        }
        String command = null;
        if (!ssid.equals("")) {
            if (!pin.equals("")) {
                command = String.format("%s<SSID=>%s,%s%s", Character.toString((char) 16), ssid, pin, Character.toString((char) 23));
            } else {
                command = String.format("%s<SSID=>%s%s", Character.toString((char) 16), ssid, Character.toString((char) 23));
            }
        }
        byte send_bytes[] = command != null ? command.getBytes() : new byte[0];
        Log.d("command","sendChangeSSID: "+command+" "+send_bytes.toString());
        if ((command !=null) & (networkTask != null)) {
            Log.d("command", "sending sendChangeSSID");
            networkTask.SendDataToNetwork(command);
        } else {
            Log.d("command", "cant send sendChangeSSID");
            if (command==null) {
                Log.d("command", "command was null");
            }
            
        }
    }

    /**
     * A null country is sent as an empty value, so the frame still goes out as <COUNTRY=> with
     * nothing before char 23.
     */
    public void sendChangeCountry(String country) {
        if (country == null) {
            country = "";
        }
        String command = String.format("%s<COUNTRY=>%s%s", Character.toString((char) 16), country, Character.toString((char) 23));
        byte send_bytes[]=command.getBytes();
        Log.d("command","sendChangeCountry: "+command+" "+send_bytes.toString());
        if ((command !=null) & (networkTask != null)) {
            Log.d("command", "sending sendChangeCountry");
            networkTask.SendDataToNetwork(command);
        } else {
            Log.d("command", "cant send sendChangeCountry");
            if (command==null) {
                Log.d("command", "command was null");
            }
            
        }
    }

    /**
     * processVersionMac reads the reply as the text after <MAC=> up to char 23.
     */
    public void sendGetMAC() {
        String command = String.format("%s<MAC?>%s", Character.toString((char) 16), Character.toString((char) 23));
        Log.d("command","sendGetMAC: "+command);
        if ((command !=null) & (networkTask != null)) {
            Log.d("command", "sending sendGetMAC");
            networkTask.SendDataToNetwork(command);
        } else {
            Log.d("command", "cant send sendGetMAC");
            if (command==null) {
                Log.d("command", "command was null");
            }
            
        }
    }

    /**
     * processVersionMac reacts to <VER=> in the reply and takes the version text after a fixed
     * label, up to char 23.
     */
    public void sendGetFirmware() {
        String command = String.format("%s<VER?>%s", Character.toString((char) 16), Character.toString((char) 23));
        Log.d("command","sendGetFirmware: "+command);
        if ((command !=null) & (networkTask != null)) {
            Log.d("command", "sending sendGetFirmware");
            networkTask.SendDataToNetwork(command);
        } else {
            Log.d("command", "cant send sendGetFirmware");
            if (command==null) {
                Log.d("command", "command was null");
            }
            
        }
    }
    
    /**
     * processVersionMac looks for this same <COUNTRY?> tag in incoming data and reads the value
     * after it.
     */
    public void sendGetCountry() {
        String command = String.format("%s<COUNTRY?>%s", Character.toString((char) 16), Character.toString((char) 23));
        Log.d("country","sendGetCountry: "+command);
        if ((command !=null) & (networkTask != null)) {
            Log.d("country", "sending sendGetCountry");
            networkTask.SendDataToNetwork(command);
        } else {
            Log.d("country", "cant send sendGetCountry");
            if (command==null) {
                Log.d("country", "command was null");
            }
            
        }
    }

    /**
     * One connection lifetime: connect, query, read until the stream ends or the socket is closed,
     * then clean up. Progress values are raw byte chunks carried from the reader thread to the
     * main thread; the result is true when an exception ended the run.
     */
    public class NetworkTask extends AsyncTask<Void, byte[], Boolean> {

        private String ip;
        private int port;
        /**
         * Text received so far. Frames split across reads are parsed once complete, and
         * onProgressUpdate cuts out the parts it has used.
         */
        private String data;
        private OutputStream nos;
        private InputStream nis;
        /**
         * This task's own socket, volatile because stop() closes it from another thread to break
         * the blocking read.
         */
        private volatile Socket socket;

        public NetworkTask(String ip, int port) {
            this.data = "";
            this.ip = ip;
            this.port = port;
        }

        @Override
        protected void onPreExecute() {
            Log.i("AsyncTask", "onPreExecute");
        }

        @Override
        protected Boolean doInBackground(Void... params) { //This runs on a different thread
            boolean result = false;

            try {
                Log.i("AsyncTask", "doInBackground: Creating socket");

                SocketAddress sockaddr = new InetSocketAddress(ip, port);
                // Stored twice: the task field lets stop() and the cleanup close exactly this
                // socket, the shared field lets SendDataToNetwork check the connection.
                nsocket = socket = new Socket();
                nsocket.connect(sockaddr, 500); //500 ms connection timeout
                socketFragment.setCommStatus("CONN");

                if (nsocket.isConnected()) {
                    Utility util = new Utility();
                    util.initCom(nsocket);

                    nis = nsocket.getInputStream();
                    nos = nsocket.getOutputStream();
                    socketFragment.setCommStatus("GSTRM");

                    Log.i("AsyncTask", "doInBackground: Socket created, streams assigned");
                    Log.i("AsyncTask", "doInBackground: Waiting for inital data...");

                    if (socketFragment != null) {
                        socketFragment.setCommStatus("SOCKC");

                    }


                    // The enquiry and the info queries are written before the first read, so
                    // replies are already coming when reading starts. They go through the
                    // manager's current task and are written from this thread.
                    networkTask.SendDataToNetwork(Constants.COMMAND_ALL_ENQ);
                    sendGetCountry();
                    sendGetMAC();
                    sendGetFirmware();
                    sendGetCountry();
                    // Each chunk is copied to an array of its exact length because the buffer is
                    // reused by the next read while the main thread may still be parsing the
                    // earlier chunk.
                    byte[] buffer = new byte[4096];
                    int read = nis.read(buffer, 0, 4096); //This is blocking
                    // The loop ends on end of stream, when stop() closes the socket, or after the
                    // next read returns once stop(false) has cleared socketFragment.
                    while (read != -1 && socketFragment != null) {
                        byte[] tempdata = new byte[read];
                        System.arraycopy(buffer, 0, tempdata, 0, read);
                        publishProgress(tempdata);
                        read = nis.read(buffer, 0, 4096); //This is blocking
                    }
                    // RD marks a normal end of the read loop.
                    socketFragment.setCommStatus("RD");

                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("AsyncTask", "doInBackground: IOException");
                if (socketFragment != null) {
                    socketFragment.setCommStatus("IOEX");
                }
                // true tells onPostExecute the run ended with an error; a normal end returns
                // false.
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("AsyncTask", "doInBackground: Exception");
                if (socketFragment != null) {
                    socketFragment.setCommStatus("EX");
                }
                result = true;
            } finally {
                Log.i("AsyncTask", "doInBackground: Finished");
            }

            // Streams and this task's socket are closed after every run, error or not. Nulling
            // nsocket, unless a newer task owns it by now, makes the next SendDataToNetwork take
            // the reconnect path.
            try {
                if (nis != null)  nis.close();
                if (nos != null) nos.close();
                if ( socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                nis = null;
                nos = null;
                if (nsocket == socket) nsocket = null;
                if (socketFragment != null) {
                    socketFragment.setCommStatus("FCLUP");
                }
            }

            return result;
        }

        /**
         * Synchronized on the task so writes from the timer thread, the main thread and the reader
         * thread do not interleave. With cmd ABC and counter at 6, the counter becomes 7 and the
         * bytes sent are char 26, ABC, 07. The enquiry command and anything longer than 5
         * characters go out as given.
         */
        public synchronized void SendDataToNetwork(String cmd) {
            try {
                if (socketFragment!=null) {
                    Log.d("restart", "there is socketFragment so send");
                    socketFragment.setCommStatus("SEND");
                }
                if ( nsocket != null && nsocket.isConnected()) {
                    counter = counter + 1;
                    // %02d pads to two digits, so 7 is sent as 07; the wrap keeps the suffix at
                    // two digits.
                    if (counter >99) {
                        counter = 1;
                    }
                    String command;

                    if ( !cmd.equals(Constants.COMMAND_ALL_ENQ) && cmd.length()<=5) {
                        command = String.format("%s%s%02d", Character.toString((char) 26), cmd, counter);
                    } else {
                        command = cmd;
                    }
                    Log.d("command",String.format("SendDataToNetwork: Writing received message to socket: %s", command));
                    Log.i("AsyncTask", String.format("SendDataToNetwork: Writing received message to socket: %s", command));
                    // String.getBytes uses the platform default charset.
                    nos.write(command.getBytes());
                    if (socketFragment != null) {
                        socketFragment.setCommStatus("WDOG");
                    }
                } else {
                    if (socketFragment != null) {
                        socketFragment.setCommStatus("SRECONN");
                    }
                    Log.i("AsyncTask", "SendDataToNetwork: Cannot send message. Socket is closed");

                    // Reconnect path: stop(true) keeps timer and fragment, then start() builds a
                    // new task with a fresh counter. After a full stop the fragment is null, so
                    // this start() does nothing and no reconnect happens.
                    if (isRunning) {
                        stop(true);
                    }
                    start();
                }
            } catch (Exception e) {
                Log.i("AsyncTask", "SendDataToNetwork: Message send failed. Caught an exception: " + e.getMessage());
                if (socketFragment != null) {
                    socketFragment.setCommStatus("ERECONN");
                }
                // Any failed write takes the same reconnect path as a missing socket.
                if (isRunning) {
                    stop(true);
                }
                start();
                Log.i("AsyncTask", "Exception " + e.toString());
            }
        }

        /**
         * Runs on the main thread for each chunk. Order: append, scan for print and info replies,
         * take out a weight record, strip noise characters, drop a short frame that starts with
         * char 26, then walk the frames that run from char 27 to char 4.
         */
        @Override
        protected void onProgressUpdate(byte[]... values) {
            if (values.length > 0) {
                Log.i("AsyncTask", "onProgressUpdate: " + values[0].length + " bytes received.");
                // Bytes are decoded with the platform default charset and added to what is left
                // from earlier chunks.
                data = data + new String(values[0]);
                Log.i("ANN", "data: " + data);

                processPrintMessages(data);
                processVersionMac(data);

                int recordEnd = data.lastIndexOf(" ");
                int comma = data.indexOf(",");
                // A weight record is assumed to begin 6 characters before the first comma and to
                // end at the last space. It is taken only when that space is past index 70 and
                // more than 65 characters after the comma, and while a fragment can store it.
                if (comma >= 6 && recordEnd > 70 && socketFragment != null) {
                    if (recordEnd - comma > 65) {
                        String record = data.substring(comma - 6, recordEnd);

                        record = record.replace("\r\n", ",");
                        Date weightDate = new Date();
                        // Line breaks inside the record become commas, then the current date
                        // (month/day/year, no padding), the 12-hour time with AM or PM and the
                        // literal MD are added as further fields.
                        record = String.format("%s,%s,%s,MD", record, DateFormat.format("M/d/yyyy", weightDate), DateFormat.format("h:mm:ss a", weightDate));


                        // The queue is read from preferences, grown by one record and written
                        // back, and the fragment is shown the new size.
                        ArrayList<String> weightData = SettingsManager.getInstance().getQueueData(socketFragment.getParentActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));

                        if (weightData == null) {
                            weightData = new ArrayList<String>();
                        }
                        weightData.add(record);
                        SettingsManager.getInstance().setQueueData(weightData, socketFragment.getParentActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));

                        socketFragment.setQueueRecords(weightData.size());

                        // The record is cut out of the buffer together with the space and the one
                        // character after it, if that has arrived, so it is not queued twice.
                        String left = data.substring(0, comma - 6);
                        String right = data.substring(Math.min(recordEnd + 2, data.length()));

                        data = left + right;
                    }
                }

                // Each replace removes every occurrence, so these loops end after one pass unless
                // new matches are formed by the removal.
                while (data.indexOf("Ã¿") > -1) { //Remove sb garbage
                    data = data.replace("Ã¿", "");
                }
                while (data.indexOf("Ã»") > -1) {
                    data = data.replace("Ã»", "");
                }
                // Characters 1 and 21 are stripped from the whole buffer before frame parsing.
                while (data.indexOf(Character.toString((char) 1)) > -1) {
                    data = data.replace(Character.toString((char) 1), "");
                }
                while (data.indexOf(Character.toString((char) 21)) > -1) {
                    data = data.replace(Character.toString((char) 21), "");
                }

                // At most one frame starting with char 26 is dropped per chunk. A pair of char 26
                // and char 4 found within 8 characters of the start ends it: with char 26 at 10
                // and char 4 at 14, a pair starting at 13 gives 13 minus 10 = 3, so characters 10
                // to 14 are removed. A bare char 26 directly followed by char 4 is removed as a
                // two-character frame. replace removes every copy of the frame text.
                int subBegin = data.indexOf(Character.toString((char) 26));
                if (subBegin > -1) {
                    int endIndex = data.indexOf(Character.toString((char) 4), subBegin);
                    if (endIndex > -1) {
                        int subEndBegin = data.indexOf(String.format("%s%s", Character.toString((char) 26), Character.toString((char) 4)), endIndex - 1);
                        if (subEndBegin > -1 && subEndBegin - subBegin < 8) {
                            String tmpMessage = data.substring(subBegin, subEndBegin + 2);
                            data = data.replace(tmpMessage, "");
                        } else if (endIndex == subBegin + 1) {
                            String tmpMessage = data.substring(subBegin, subBegin + 2);
                            data = data.replace(tmpMessage, "");
                        }
                    }
                }
                // Each pass takes the first char 27 through the next char 4, acts on it, then
                // drops everything before that char 4, including any text ahead of the frame. An
                // incomplete frame, one with no char 4 yet, stays in the buffer for the next
                // chunk, and the loop ends there.
                int beginIndex;
                int endIndex = -1;
                do {
                    beginIndex = data.indexOf(Character.toString((char) 27));
                    if (beginIndex > -1) {
                        endIndex = data.indexOf(Character.toString((char) 4), beginIndex);
                        if (endIndex > -1) {
                            String tmp = data.substring(beginIndex, endIndex + 1);
                            Log.i("ANN", "tmp: " + tmp);

                            // Frames of five characters or more are examined; characters 1 to 4
                            // pick the kind, and both a letter O and a digit 0 are accepted as its
                            // first character.
                            if (tmp.length() > 4) {
                                String tmpSwitch = tmp.substring(1, 5);
                                Log.i("ANN", "tmpSwitch: " + tmpSwitch);

                                // A 13-character frame carries the main message in characters 6 to
                                // 11, between the switch code plus one character and the closing
                                // char 4.
                                if (tmpSwitch.startsWith("Om02") || tmpSwitch.startsWith("0m02")) {
                                    if (tmp.length() == 13) {
                                        if (socketFragment != null) {
                                            socketFragment.setMainMessage(tmp.substring(6, 12));
                                        }
                                    }
                                }
                                if (tmpSwitch.startsWith("Ol1") || tmpSwitch.startsWith("0l1")) {
                                    if (tmp.length() == 32) {
                                        if (socketFragment != null) {
                                            socketFragment.setLineOneMessage(tmp.substring(5, 31).toUpperCase());
                                        }
                                    }
                                }
                                if (tmpSwitch.startsWith("Ol2") || tmpSwitch.startsWith("0l2")) {
                                    if (tmp.length() == 32) {
                                        if (socketFragment != null) {
                                            socketFragment.setLineTwoMessage(tmp.substring(5, 31).toUpperCase());
                                        }
                                    }
                                }
                                if (tmpSwitch.startsWith("Ol3") || tmpSwitch.startsWith("0l3")) {
                                    if (tmp.length() == 32) {
                                        if (socketFragment != null) {
                                            socketFragment.setLineThreeMessage(tmp.substring(5, 31).toUpperCase());
                                        }
                                    }
                                }
                                // An 84-character frame carries all three lines as 26-character
                                // blocks at 5, 31 and 57. An 83-character frame is read with a
                                // 25-character first line and the other two blocks shifted down by
                                // one.
                                if (tmpSwitch.startsWith("Ol7") || tmpSwitch.startsWith("0l7")) {
                                    if (tmp.length() == 84) {
                                        if (socketFragment != null) {
                                            socketFragment.setLineOneMessage(tmp.substring(5, 31).toUpperCase());
                                        }
                                        if (socketFragment != null) {
                                            socketFragment.setLineTwoMessage(tmp.substring(31, 57).toUpperCase());
                                        }
                                        if (socketFragment != null) {
                                            socketFragment.setLineThreeMessage(tmp.substring(57, 83).toUpperCase());
                                        }
                                    }
                                    if (tmp.length() == 83) {
                                        if (socketFragment != null) {
                                            socketFragment.setLineOneMessage(tmp.substring(5, 30).toUpperCase());
                                        }
                                        if (socketFragment != null) {
                                            socketFragment.setLineTwoMessage(tmp.substring(30, 56).toUpperCase());
                                        }
                                        if (socketFragment != null) {
                                            socketFragment.setLineThreeMessage(tmp.substring(56, 82).toUpperCase());
                                        }
                                    }
                                }
                                // Annunciator frames start with a letter O then a; the six
                                // characters after them go to processAnnunciator.
                                String tmpSwitchAnn = tmp.substring(1, 3);
                                Log.d("ANN", "tmpSwitchAnn: " + tmpSwitchAnn);
                                if (tmpSwitchAnn.equals("Oa")) {
                                    String ann = tmp.substring(3, 9);
                                    Log.d("ANN", "ann: " + ann);
                                    processAnnunciator(ann);

                                }
                            }
                        }
                        if (endIndex > 0) {
                            data = data.substring(endIndex);
                        }
                    }
                } while (beginIndex > -1 && endIndex > -1);

            }
        }

        /**
         * Searches the whole accumulated buffer, not just the new chunk. A value is read up to
         * char 23; while that terminator has not arrived, substring gets -1 and throws, the
         * exception is caught, and nothing is reported until a later chunk completes it.
         */
        public void processVersionMac(String input_data) {
            // check for version response
                Log.d("processVersionMac","processVersionMac "+input_data);
                if (input_data.contains("<MAC=>") && socketFragment != null) {
                    try {
                        String vtag = "<MAC=>";
                        int startIndex = input_data.indexOf(vtag);
                        startIndex+=vtag.length();
                        String remnant = input_data.substring(startIndex, input_data.length());
                        int lastIndex = remnant.indexOf(Character.toString((char) 23));
                        String mac = remnant.substring(0, lastIndex);
                        Log.d("processVersionMac", "found mac "+mac);
                        socketFragment.setMac(mac);
                    } catch (Exception ex) {
                        Log.d("processVersionMac","exception processing mac ");
                    }
                }
                if (input_data.contains("<VER=>") && socketFragment != null) {
                    try {
                        // The presence check is on <VER=>, but the value is taken after this label
                        // text up to char 23.
                        String vtag = "ZaltaVan Wifi - ";
                        int startIndex = input_data.indexOf(vtag);
                        startIndex+=vtag.length();
                        String remnant = input_data.substring(startIndex, input_data.length());
                        int lastIndex = remnant.indexOf(Character.toString((char) 23));
                        String version = remnant.substring(0, lastIndex);
                        Log.d("processVersionMac", "found version "+version);
                        socketFragment.setVersion(version);
                    } catch (Exception ex) {
                        Log.d("processVersionMac","exception processing version ");
                    }
                }
                if (input_data.contains("<COUNTRY?>") && socketFragment != null) {
                    try {
                        String vtag = "<COUNTRY?>";
                        int startIndex = input_data.indexOf(vtag);
                        startIndex+=vtag.length();
                        String remnant = input_data.substring(startIndex, input_data.length());
                        int lastIndex = remnant.indexOf(Character.toString((char) 23));
                        // With no char 23, or one right after the tag, the value runs to the end
                        // of the buffer.
                        if (lastIndex<=0)
                            lastIndex=remnant.length();
                        String country = remnant.substring(0, lastIndex);
                        Log.d("country", "found country  "+country);
                        Log.d("country", "found country src "+input_data);
                        socketFragment.setCountry(country);
                    } catch (Exception ex) {
                        Log.d("country","exception processing country ");
                    }
                }
            }


        /**
         * Only logs the first match. The pattern is three CRLF-ended lines: a 6-character field
         * with two comma fields, four comma fields of which the second and fourth are 2
         * characters, then any 26 characters.
         */
        public void processPrintMessages(String input_data) {
            if (input_data.length() > 0) {
            String regexp = "[^,]{6},[^,]{1,10},[^,]{1,6}\\r\\n[^,]{1,10},[^,]{2},[^,]{1,10},[^,]{2}\\r\\n.{26}\\r\\n";
            Pattern pat = Pattern.compile(regexp);
            Matcher m1 = pat.matcher(input_data);
                if (m1.find()) {
                    Log.i("PRINT", "print message was find: " + m1.group());
                }
            }
        }

        /**
         * Only six-character input is used; anything else leaves the map as it was. A key counts
         * as on when all its bits are set: with posVal 5 a key of 4 or 1 sets flag 0, and a key of
         * 2 does not; negVal sets flag 1 the same way.
         */
        public void processAnnunciator(String ann) {
            if (ann.length() == 6) {
                resetAnnunciatorTwoStatesDict();

                String posStr = ann.substring(0, 3);
                String negStr = ann.substring(3, 6);

                int posVal = char3ToInt(posStr);
                int negVal = char3ToInt(negStr);

                // When posVal contains every bit of ANN_Bit_AllbitsON, all entries become [true,
                // true] and negVal is not consulted.
                if ((posVal & Constants.ANN_Bit_AllbitsON) == Constants.ANN_Bit_AllbitsON) {
                    allOnAnnunciatorTwoStatesDict();
                } else {
                    Iterator<Integer> it = annunciatorTwoStatesDict.keySet().iterator();
                    while (it.hasNext()) {
                        Integer key = it.next();
                        Boolean[] val = annunciatorTwoStatesDict.get(key);
                        if ((key & posVal) == key) {
                            val[0] = true;
                        }
                        if ((key & negVal) == key) {
                            val[1] = true;
                        }
                        annunciatorTwoStatesDict.put(key, val);
                    }
                }
            }
        }

        /**
         * Packs three characters big-endian, one per byte: ABC gives 0x41 << 16 + 0x42 << 8 + 0x43
         * = 4276803. Values are added, not masked, so a character above 255 spills into the next
         * byte. Any other length gives 0, which sets no flag for a non-zero key.
         */
        public int char3ToInt(String str) {
            int retVal = 0;
            if (str.length() == 3) {
                retVal = (str.charAt(0) << 16) + (str.charAt(1) << 8) + str.charAt(2);
            }
            return retVal;
        }

        /**
         * Runs on the main thread after cancel(true); the background thread's own cleanup closes
         * the same streams and socket, so both may run.
         */
        @Override
        protected void onCancelled() {
            Log.i("AsyncTask", "Cancelled.");
            try {
                if (nis != null)  nis.close();
                if (nos != null) nos.close();
                if ( socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only logs; not called for a cancelled task.
         */
        @Override
        protected void onPostExecute(Boolean lResult) {
            if (lResult) {
                Log.i("AsyncTask", "onPostExecute: Completed with an Error.");
            } else {
                Log.i("AsyncTask", "onPostExecute: Completed.");
            }
        }
    }
    /**
     * Created by start() and cancelled only by a full stop, so it outlives reconnects done with
     * stop(true).
     */
    private Timer timer = null;
    /**
     * Runs on the Timer's own thread. Each tick sends the enquiry through the current task; if
     * that finds no connected socket, the reconnect in SendDataToNetwork starts from this thread.
     * Before the first start() there is no task and the tick only logs.
     */
    public class KeepAliveTimerTask extends TimerTask {
        @Override
        public void run() {
            if (networkTask!=null) {
                Log.d("restart", "in KATT sending data 5");
                networkTask.SendDataToNetwork(Constants.COMMAND_ALL_ENQ);
            } else {
                Log.d("restart", "in KATT no networkTask");
            }
        }
    }
}
