package com.velvevo.scant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Sequential;
import org.apache.tools.ant.taskdefs.condition.Condition;
import org.apache.tools.ant.taskdefs.condition.ConditionBase;

/**
 * Runs the actions repeatedly while its single condition holds, and exposes the attempt number as
 * a property.
 */
public class DoWhile extends ConditionBase {
	private Sequential actionsTasks = null; // la liste de tasks à éxécuter tant que condition est vérifiée
	private int maxRetry = 10; //nombre maximum de tentatives
	/**
	 * In seconds; 0 means no pause between runs.
	 */
	private int retryDelay = 1; //temps d'attente avant 2 éxécutions de actions
	private String retryProperty = "retry.count";

	public void addActions(Sequential pActions){
		// Only one actions element is accepted; a second one fails at configuration.
		if (actionsTasks!=null) throw new BuildException("A unique tag 'actions' is authorized");
		actionsTasks = pActions;
	}
	/**
	 * Nombre maximum de tentative d'éxécution des actions.
	 * si une valeur n'est pas renseignée la valeur par default de 10 sera utilisée.
	 */
	public void setmaxRetry(int pMaxRetry) {
		maxRetry = pMaxRetry;
	}

	/**
	 * Délai en secondes entre deux exécutions des actions.
	 *
	 * @param retryDelay The new retryDelay value
	 */
	public void setRetryDelay(final int retryDelay) {
	  if (retryDelay < 0) {
	    throw new BuildException("retryDelay must be a non-negative number");
	  }
	  this.retryDelay = retryDelay;
	}

	/**
	 * The name of the property to define to get the current attempt number.
	 * Defaults to {@code retry.count}.
	 *
	 * @param retryProperty The new retryProperty value.
	 */
	public void setRetryProperty(final String retryProperty) {
	  this.retryProperty = retryProperty;
	}

	/**
	 * Éxécute les actions tant que que la condition est vérifiée.
	 *
	 * @exception BuildException en cas de pb
	 */
	public void execute() throws BuildException {

    if(countConditions() > 1) throw new BuildException("Une seule condition doit être spécifiée");
    if(countConditions() < 1) throw new BuildException("Un condition doit être spécifiée");
    final Condition c = getConditions().nextElement();
    // i runs from 0 to maxRetry inclusive, so with the default 10 the condition is checked up to
    // 11 times.
    for (int i=0;i<=maxRetry;i++) {
      // A user property, so each attempt overrides the previous number, which a plain property
      // could not do.
      getProject().setUserProperty(this.retryProperty, String.valueOf(i));
      if(c.eval()){
        if (i== maxRetry) {
          System.out.println("Max atteind!!!!");
          throw new BuildException("Attempt limit reached...", getLocation());
        }
        actionsTasks.perform();
        final String msg;
        if (retryDelay > 0) {
          msg = "Attempt [" + i + "]: retrying after " + retryDelay + " s...";
        } else {
          msg = "Attempt [" + i + "]: retrying...";
        }
        this.log(msg,Project.MSG_DEBUG);
        if (retryDelay > 0) {
          try {
            // Seconds to milliseconds, e.g. 1 gives 1000 ms. The pause also follows the last run.
            Thread.sleep(retryDelay * 1000);
          } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BuildException(e, getLocation());
          }
        }
      } else {
        break;
      }
    }
	}
}
