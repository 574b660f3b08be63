/*
 * Holds an MD5 and an SHA checksum as two independent strings, each null until passed to the
 * two-argument constructor or its setter; nothing here computes them.
 */
package landelia.bean;

public class Checksum {

  private String md5Checksum = null;

  private String shaChecksum = null;

  public Checksum() {
    super();
  }

  public Checksum(String md5Value, String shaValue) {
    super();
    md5Checksum = md5Value;
    shaChecksum = shaValue;
  }

  public String getMd5Checksum() {
    return md5Checksum;
  }

  public void setMd5Checksum(String md5Checksum) {
    this.md5Checksum = md5Checksum;
  }

  public String getShaChecksum() {
    return shaChecksum;
  }

  public void setShaChecksum(String shaChecksum) {
    this.shaChecksum = shaChecksum;
  }
}
