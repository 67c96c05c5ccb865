/*
 * Holds virtual-machine output bytes and, when the owning frame's output limit is enabled and
 * exceeded, renders only a truncated preview.
 */
package ssw.mj.ide;

import java.io.ByteArrayOutputStream;

final class LimitedOutputStream extends ByteArrayOutputStream {
  /** max. number of characters shown when the output limit is exceeded */
  static final int maxCount = 30;
  final MJFrame owner;

  LimitedOutputStream(MJFrame frame, int size) {
    super(size);
    owner = frame;
  }

  public String toString() {
    // Over the limit, 5000 buffered bytes yield only their first 30, then "..." and a line end.
    return owner.config.useOutputLimit && count > owner.config.outputLimit
             ? new StringBuffer().append(new String(buf, 0, count > maxCount ? maxCount : count)).append("...").append(Const.eol).toString()
             : super.toString();
  }
}
