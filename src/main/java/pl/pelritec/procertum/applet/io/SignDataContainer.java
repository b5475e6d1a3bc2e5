/*
 * Pairs one data source with the stream its signature was written to, along with the sign format,
 * the sign type and the one-signature-for-many-data flag chosen for it. After signing, the
 * signature is read back either from memory or from the stream's file. The signature's output name
 * is derived from the data's proposed file name and the format, unless a name is set explicitly.
 */
package pl.pelritec.procertum.applet.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.applet.Configuration;

public class SignDataContainer {
  private static final Logger log = LoggerFactory.getLogger(SignDataContainer.class);

  private final DataSource dataSource;

  private final org.apache.commons.io.output.DeferredFileOutputStream signOutputStream;

  private final Configuration.SignFormat signFormat;
  private final Configuration.SignType signType;
  private final Boolean oneSignForManyData;

  private String signFileName;

  public SignDataContainer(
      DataSource dataSource,
      org.apache.commons.io.output.DeferredFileOutputStream signOutputStream,
      Configuration.SignFormat signFormat,
      Configuration.SignType signType,
      Boolean oneSignForManyData) {
    this.dataSource = dataSource;
    this.signOutputStream = signOutputStream;
    this.signFormat = signFormat;
    this.signType = signType;
    this.oneSignForManyData = oneSignForManyData;
  }

  public InputStream getDataInputStream() throws Exception {
    return dataSource.getInputStream();
  }

  /**
   * Builds a fresh stream on each call, from the in-memory bytes or from the file the deferred
   * stream wrote to. A missing file is logged and yields an empty stream, so callers see zero
   * bytes instead of an exception.
   */
  public InputStream getSignInputStream() {
    try {
      if (signOutputStream.isInMemory()) {
        return new ByteArrayInputStream(signOutputStream.getData());
      }
      else {
        return new FileInputStream(signOutputStream.getFile());
      }
    }
    catch (FileNotFoundException ex) {
      log.error("", ex);
      return new NullInputStream(0);
    }
  }

  public File getSingTemporaryFile() {
    return signOutputStream.getFile();
  }

  public String getDataFileName() {
    return dataSource.getProposedOutputFileName();
  }

  public void setSignFileName(String signFileName) {
    this.signFileName = signFileName;
  }

  /**
   * A non-blank explicit name wins. Otherwise ETSI appends .sig and XAdES appends .xades, checked
   * in that order. Any other format gets .eml unless the name already has that extension:
   * report.pdf becomes report.pdf.eml, while mail.eml stays mail.eml.
   */
  public String getSignFileName() {
    if (StringUtils.isNotBlank(signFileName)) {
      return signFileName;
    }

    if (signFormat.isETSI()) {
      return getDataFileName() + ".sig";
    }

    if (signFormat.isXAdES()) {
      return getDataFileName() + ".xades";
    }

    if (FilenameUtils.isExtension(getDataFileName(), "eml")) {
      return getDataFileName();
    }

    return getDataFileName() + ".eml";
  }

  public String getDataDescription() {
    return dataSource.getDescription();
  }

  public Configuration.SignType getSignType() {
    return signType;
  }

  public Boolean isOneSignForManyData() {
    return oneSignForManyData;
  }

}
