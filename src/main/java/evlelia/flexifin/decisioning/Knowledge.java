/*
 * Lazily builds one process-wide Drools knowledge agent from the class-path resource ChangeSet.xml
 * and hands out the knowledge base it holds. getKnowledgeBase calls init on every request. Because
 * init is synchronized, concurrent first callers cannot build two agents. init either leaves
 * kagent set or throws DroolsException.
 */
package evlelia.flexifin.decisioning;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;
import org.drools.SystemEventListenerFactory;
import org.drools.agent.KnowledgeAgent;
import org.drools.agent.KnowledgeAgentFactory;
import org.drools.io.Resource;
import org.drools.io.ResourceFactory;

import evlelia.flexifin.decisioning.exception.DroolsException;

public class Knowledge {

	private static Logger logger = Logger.getLogger("evlelia.flexifin.decisioning");
	/**
	 * Static state shared by all requests; kagent stays null until a full init succeeds.
	 */
	private static KnowledgeAgent kagent = null;
	private static Resource resource = null;

	private static synchronized void init() throws DroolsException {
		logger.info("Start Knowledge.init");
		// Only the first call that succeeds builds the agent; later calls reuse it and the
		// knowledge base it holds. A failed call drops the agent, so the next call tries again.
		if (kagent == null) {
			// The listener is registered globally before the agent is created, so the agent's
			// system events are reported through LogEventListener under the named logger.
			SystemEventListenerFactory.setSystemEventListener(new LogEventListener("evlelia.flexifin.decisioning"));
			kagent = KnowledgeAgentFactory.newKnowledgeAgent("DroolsAgent");
			try {
				resource = ResourceFactory.newClassPathResource("ChangeSet.xml");
			} catch (Exception e) {
				kagent = null;
				logger.error("Unable to create changeset resource", e);
				throw new DroolsException("Unable to create changeset resource", e);
			}
			try {
				kagent.applyChangeSet(resource);
			} catch (Exception e) {
				kagent = null;
				logger.error("Unable to apply changeset resource", e);
				throw new DroolsException("Unable to apply changeset resource", e);
			}
		}
		logger.info("End Knowledge.init");
	}

	public static KnowledgeBase getKnowledgeBase() throws DroolsException {
		logger.info("Start Knowledge.getKnowledgeBase");
		init();
		KnowledgeBase kbase = kagent.getKnowledgeBase();
		logger.info("End Knowledge.getKnowledgeBase");
		return kbase;
	}
}
