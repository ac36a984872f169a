/*
 * Wraps a data explorer model's notification in a PropertyChangeEvent whose property name is the
 * action's enum name, so plain PropertyChangeListeners can read it and typed listeners can switch
 * on getActionCommand.
 */
package org.almelin.core.api.explorer;

import java.beans.PropertyChangeEvent;

/**
 * An event of a data explorer model: a task started or stopped loading, or the model's content changed.
 */
public class ObservableEvent extends PropertyChangeEvent {

  public enum BasicAction {
    LOADING_START,
    LOADING_STOP,
    ADD,
    REMOVE
  }

  private final BasicAction actionCommand;

  public ObservableEvent(BasicAction actionCommand, Object source, Object oldValue, Object newValue) {
    // The property name becomes, for example, "LOADING_START". A null actionCommand throws a
    // NullPointerException here, before the event exists.
    super(source, actionCommand.name(), oldValue, newValue);
    this.actionCommand = actionCommand;
  }

  public BasicAction getActionCommand() {
    return actionCommand;
  }
}
