// Stand-in for the host platform: a plug-in that handles the business events it is bound to.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

	Object handleEvent(KDBizEvent event);
}
