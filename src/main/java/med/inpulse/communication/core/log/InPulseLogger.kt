/*
 * One library-wide logger, built with LoggerInterface.NoLogger, shared by the interpolation
 * operators.
 */
package med.inpulse.communication.core.log

import vet.inpulse.shared.general.log.InPulseLogger
import vet.inpulse.shared.general.log.LoggerInterface

val libcommLogger = InPulseLogger(LoggerInterface.NoLogger)
