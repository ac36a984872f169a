// Stands in for dcm4che-core, which the registries here do not serve.
package org.dcm4che3.data;

import java.util.ArrayList;

/** The items of a sequence element; items added here take the owner's character set. */
public class Sequence extends ArrayList<Attributes> {
  private static final long serialVersionUID = 1L;
  private final transient Attributes owner;

  Sequence(Attributes owner) {
    this.owner = owner;
  }

  @Override
  public boolean add(Attributes item) {
    item.parent = owner;
    return super.add(item);
  }
}
