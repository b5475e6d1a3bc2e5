/*
 * Contract for handing a batch of signature containers onward and naming the action.
 */
package pl.pelritec.procertum.applet.callback;

import pl.pelritec.procertum.applet.io.SignDataContainer;

public interface DataForwardCallback {
	public void execute(SignDataContainer datas[]) throws Exception;
	public String getActionString();
}
