/*
 * Writes a Markdown reference of configuration keys to a new temporary file and prints the file's
 * path. It reflects over the public fields of ConfKeys and NsConfKeys, and each field whose value
 * is a ConfKey or a DynConfKey becomes one table row of key, doc, default value and version.
 * Fields of other types are skipped.
 */
package io.proton.cli.cmd;

import io.proton.common.conf.ConfKey;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.DynConfKey;
import io.proton.common.conf.NsConfKeys;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

public class ConfExporter {

  private ConfExporter() {

  }

  public static void main(String[] args) throws Exception {
    String[] classes = new String[] {
        ConfKeys.class.getName(),
        NsConfKeys.class.getName()
    };

    // createTempFile makes a fresh file on each run, so earlier exports are not overwritten.
    File file = Files.createTempFile("proton-conf-", ".md").toFile();
    try (FileWriter fw = new FileWriter(file)) {
      StringBuilder sb = new StringBuilder();
      sb.append("# Configurations for proton\n");

      for (String c : classes) {
        sb.append(String.format("## %s\n", c));
        sb.append("---\n");

        Class<?> clazz = Class.forName(c);
        Field[] fields = clazz.getFields();

        sb.append("| config | description | default value | version |\n");
        sb.append("| ------ | ----------- | ------------- | ------- |\n");
        for (Field f : fields) {
          // A null target reads a static field; the value read is the key object itself.
          Object o = f.get(null);
          if (o instanceof ConfKey) {
            ConfKey<?> key = (ConfKey<?>) o;
            sb.append(String.format("|%s|%s|%s|%s|\n",
                key.key(),
                key.doc(),
                stripSquareBracket(key.defaultValue()),
                key.version()));
          } else if (o instanceof DynConfKey) {
            // Dynamic keys are listed under their raw key.
            DynConfKey<?> key = (DynConfKey<?>) o;
            sb.append(String.format("|%s|%s|%s|%s|\n",
                key.rawKey(),
                key.doc(),
                stripSquareBracket(key.defaultValue()),
                key.version()));
          }
        }
      }
      fw.write(sb.toString());
    }

    System.out.println("Configs are written to file: " + file.getAbsolutePath());
  }

  /**
   * Turns list defaults into comma-separated text, so a list that prints as "[a, b]" becomes "a,
   * b"; a null default becomes an empty cell.
   */
  private static String stripSquareBracket(Object in) {
    if (in instanceof List) {
      String s = in.toString();
      return s.substring(1, s.length() - 1);
    }
    return in != null ? in.toString() : "";
  }
}
