/*
 * Exposes one SOAP web operation that answers a named decision question by running a set of JSON
 * facts through the shared Drools knowledge base. ask maps the question text to one Process
 * subclass and gets the knowledge base from Knowledge. It then hands the base and the raw fact
 * strings to that process and returns whatever string array the process produces.
 */
package evlelia.flexifin.decisioning;

import javax.jws.WebMethod;
import javax.jws.WebService;

import org.apache.log4j.Logger;
import org.drools.KnowledgeBase;

import evlelia.flexifin.decisioning.exception.DroolsException;
import evlelia.flexifin.decisioning.exception.ProcessingException;
import evlelia.flexifin.decisioning.exception.ValidationException;
import evlelia.flexifin.decisioning.process.CheckLoanApplicationProcess;
import evlelia.flexifin.decisioning.process.ChooseCollectorProcess;
import evlelia.flexifin.decisioning.process.ChooseFollowUpStrategyProcess;
import evlelia.flexifin.decisioning.process.ChooseReminderWorkflowProcess;
import evlelia.flexifin.decisioning.process.ChooseStrategyProcess;
import evlelia.flexifin.decisioning.process.DetermineFollowUpPeriodProcess;

@WebService
public class Drools {
    
    /**
     * The logger name is the same one Knowledge uses, so log4j returns the same logger and both
     * classes' entries appear together.
     */
    static Logger logger = Logger
            .getLogger("evlelia.flexifin.decisioning");
    
    @WebMethod
    public String[] ask(String question, String[] facts)
            throws ValidationException, DroolsException, ProcessingException {
        
        logger.info("Start Drools.ask");
        logger.info("   - question = " + question);

        // The knowledge base is fetched before the question is checked. So even an unsupported
        // question triggers the first-time rule load, and a load failure surfaces as
        // DroolsException before the question is examined.
        KnowledgeBase kbase = Knowledge.getKnowledgeBase();

        evlelia.flexifin.decisioning.process.Process p = null;

        // Matching is exact and case-sensitive, and a null question throws NullPointerException
        // here rather than reaching the DroolsException below.
        if (question.contentEquals("ChooseStrategy")) {
            p = new ChooseStrategyProcess();
        } else if (question.contentEquals("ChooseCollector")) {
            p = new ChooseCollectorProcess();
        } else if (question.contentEquals("ChooseReminderWorkflow")) {
            p = new ChooseReminderWorkflowProcess();
        } else if (question
                .contentEquals("DetermineFollowUpPeriod")) {
            p = new DetermineFollowUpPeriodProcess();
        } else if (question.contentEquals("ChooseFollowUpStrategy")) {
            p = new ChooseFollowUpStrategyProcess();
		} else if (question.contentEquals("CheckLoanApplication")) {
			p = new CheckLoanApplicationProcess();
		} else {
            String errorMessage = String.format("Question not supported. Question = %s", question);
            logger.error(errorMessage);
            throw new DroolsException(errorMessage);
        }

        String[] result = p.process(kbase, facts);

        logger.info("End Drools.ask");

        return result;
    }
}
