/*
 * Runs one heartbeat storage job on the controller's executor, chosen by kind. Both branches lock
 * the controller before reading its storage provider, so a drain and a store never overlap. The
 * drain takes every stored result and clears storage. It builds a JSON object with a heartbeats
 * array of agent and dates entries plus version "2", then gzips it through a Base64 stream and
 * returns the text. The store branch records the current time under the user agent, extended by
 * the registered component names when there are any.
 */
package heartbeat;

import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import agent.AgentInfo;
import agent.AppComponents;
import storage.HeartBeatInfo;

/**
 * kind 0 drains the stored heartbeats into a gzipped, base64 encoded JSON string;
 * any other kind stores a heartbeat for the current user agent.
 */
public final class HeartBeatStorageTask implements Callable {
    public final int kind;
    public final HeartBeatController controller;

    public HeartBeatStorageTask(HeartBeatController heartBeatController, int kind) {
        this.kind = kind;
        this.controller = heartBeatController;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (this.kind) {
            case 0:
                HeartBeatController heartBeatController = this.controller;
                synchronized (heartBeatController) {
                    HeartBeatInfo heartBeatInfo = (HeartBeatInfo) heartBeatController.storage.get();
                    // Results are read before clear, so entries returned here are not returned
                    // again by a later drain.
                    ArrayList results = heartBeatInfo.getResults();
                    heartBeatInfo.clear();
                    JSONArray jSONArray = new JSONArray();
                    for (int i = 0; i < results.size(); i++) {
                        HeartBeatResult heartBeatResult = (HeartBeatResult) results.get(i);
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("agent", heartBeatResult.userAgent);
                        jSONObject.put("dates", new JSONArray(heartBeatResult.usedDates));
                        jSONArray.put(jSONObject);
                    }
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("heartbeats", jSONArray);
                    jSONObject2.put("version", "2");
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // The gzip stream feeds this Base64 stream, which writes its text into the
                    // in-memory buffer.
                    Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11);
                    try {
                        GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream);
                        try {
                            // If the write fails, both streams are still closed, and any close
                            // error is attached as suppressed to the original.
                            gZIPOutputStream.write(jSONObject2.toString().getBytes("UTF-8"));
                        } catch (Throwable th) {
                            try {
                                gZIPOutputStream.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                        // The gzip stream must close before the Base64 stream, so the gzip trailer
                        // and the last Base64 block reach the buffer before it is read.
                        gZIPOutputStream.close();
                    } catch (Throwable th3) {
                        try {
                            base64OutputStream.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                        throw th3;
                    }
                    base64OutputStream.close();
                    // Base64 output is ASCII, so decoding the buffer as UTF-8 gives the encoded
                    // text unchanged.
                    return byteArrayOutputStream.toString("UTF-8");
                }
            default:
                HeartBeatController heartBeatController2 = this.controller;
                synchronized (heartBeatController2) {
                    HeartBeatInfo heartBeatInfo2 = (HeartBeatInfo) heartBeatController2.storage.get();
                    // The timestamp is taken before the agent lookup and is stored in milliseconds
                    // since the epoch.
                    long currentTimeMillis = System.currentTimeMillis();
                    AgentInfo agentInfo = (AgentInfo) heartBeatController2.userAgentProvider.get();
                    String agent = agentInfo.agent;
                    AppComponents appComponents = agentInfo.components;
                    Set unmodifiableSet;
                    // The component set is read under its own lock; the unmodifiable view still
                    // reflects that same set.
                    synchronized (((HashSet) appComponents.values)) {
                        unmodifiableSet = Collections.unmodifiableSet((HashSet) appComponents.values);
                    }
                    if (!unmodifiableSet.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(agent);
                        sb.append(' ');
                        synchronized (((HashSet) appComponents.values)) {
                            unmodifiableSet = Collections.unmodifiableSet((HashSet) appComponents.values);
                        }
                        sb.append(AgentInfo.join(unmodifiableSet));
                        // The stored key becomes the agent, a space, then AgentInfo.join of the
                        // component set; with no components the bare agent is stored.
                        agent = sb.toString();
                    }
                    heartBeatInfo2.store(agent, currentTimeMillis);
                }
                return null;
        }
    }
}
