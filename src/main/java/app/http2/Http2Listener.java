/*
 * Callback contract for HTTP/2 stream events, each tagged with its stream id: header blocks
 * (optionally with an end-of-stream flag), data frames read from a source, and stream resets.
 * DEFAULT_LISTENER accepts every event and throws the data away.
 */
package app.http2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okio.BufferedSource;

public interface Http2Listener {
  boolean onHeaders(int streamId, List<Header> headerBlock);
  boolean onHeaders(int streamId, List<Header> headerBlock, boolean inFinished);
  /**
   * The payload is handed over as a source plus a byte count, so an implementation reads or skips
   * exactly byteCount bytes from it.
   */
  boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException;
  void onReset(int streamId, ErrorCode errorCode);

  Http2Listener DEFAULT_LISTENER = new Http2Listener() {
    @Override
    public boolean onHeaders(int streamId, List<Header> headerBlock) {
      return true;
    }

    @Override
    public boolean onHeaders(int streamId, List<Header> headerBlock, boolean inFinished) {
      return true;
    }

    @Override
    public boolean onData(int streamId, BufferedSource source, int byteCount, boolean inFinished) throws IOException {
      // Discards the payload by consuming exactly byteCount bytes, leaving nothing of this frame
      // unread in the source.
      source.skip(byteCount);
      return true;
    }

    @Override
    public void onReset(int streamId, ErrorCode errorCode) {
    }
  };}
