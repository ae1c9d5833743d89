/*
 * Contract for song exporters, each of which offers a write step and a close step.
 */
package com.sc.pianosight.export;

public interface ISongWriter {
    void write();
    void close();
}
