/*
 * Static helpers for hand-written value classes: the hash methods fold each field into a running
 * int by multiplying by 31 and adding that field's hash, and recordToString renders a "Name[a=1,
 * b=2]" string from parallel value and label lists.
 */
package com.mibevan.app;

import java.util.Objects;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class RecordSupport {
  private RecordSupport() {
  }

  // Seeds with the long's hash, then folds four objects in order; null fields contribute 0 through
  // Objects.hashCode.
  public static int hashFields(long first, Object second, Object third, Object fourth,
      Object fifth) {
    int result = Long.hashCode(first);
    result = 31 * result + Objects.hashCode(second);
    result = 31 * result + Objects.hashCode(third);
    result = 31 * result + Objects.hashCode(fourth);
    return 31 * result + Objects.hashCode(fifth);
  }

  // Same fold over nineteen values, with the int added directly as its own hash; changing the
  // argument order changes every result.
  public static int hashAllFields(boolean first, int second, Object third, Object fourth,
      Object fifth, Object sixth, Object seventh, Object eighth, Object ninth, Object tenth,
      Object eleventh, Object twelfth, Object thirteenth, Object fourteenth, Object fifteenth,
      Object sixteenth, Object seventeenth, Object eighteenth, Object nineteenth) {
    int result = Boolean.hashCode(first);
    result = 31 * result + second;
    result = 31 * result + Objects.hashCode(third);
    result = 31 * result + Objects.hashCode(fourth);
    result = 31 * result + Objects.hashCode(fifth);
    result = 31 * result + Objects.hashCode(sixth);
    result = 31 * result + Objects.hashCode(seventh);
    result = 31 * result + Objects.hashCode(eighth);
    result = 31 * result + Objects.hashCode(ninth);
    result = 31 * result + Objects.hashCode(tenth);
    result = 31 * result + Objects.hashCode(eleventh);
    result = 31 * result + Objects.hashCode(twelfth);
    result = 31 * result + Objects.hashCode(thirteenth);
    result = 31 * result + Objects.hashCode(fourteenth);
    result = 31 * result + Objects.hashCode(fifteenth);
    result = 31 * result + Objects.hashCode(sixteenth);
    result = 31 * result + Objects.hashCode(seventeenth);
    result = 31 * result + Objects.hashCode(eighteenth);
    return 31 * result + Objects.hashCode(nineteenth);
  }

  // Labels are split on ';' and paired with values by index, so values needs at least as many
  // entries. Empty labels give "Readout[]" for Readout, and labels "a;b" with values {1, x} give
  // "Readout[a=1, b=x]".
  public static String recordToString(Object[] values, Class type, String labels) {
    String[] names = labels.isEmpty() ? new String[0] : labels.split(";");
    StringBuilder result = new StringBuilder().append(type.getSimpleName()).append("[");
    for (int index = 0; index < names.length; index++) {
      result.append(names[index]).append("=").append(values[index]);
      if (index != names.length - 1) result.append(", ");
    }
    return result.append("]").toString();
  }
}
