/*
 * Declares the contract between a data explorer model and its listeners: listeners register for
 * property changes, and the model publishes ObservableEvents about loading tasks and content
 * changes.
 */
package org.almelin.core.api.explorer.model;

import java.beans.PropertyChangeListener;

import org.almelin.core.api.explorer.ObservableEvent;

/**
 * A model of explored data that tells its listeners about loading tasks and changes.
 */
public interface DataExplorerModel {

  void addPropertyChangeListener(PropertyChangeListener listener);

  void firePropertyChange(ObservableEvent event);
}
