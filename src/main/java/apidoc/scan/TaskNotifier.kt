package apidoc.scan

import com.altatix.notification.Work
import java.io.PrintStream

/** Tells the user that work started and how it ended. */
interface TaskNotifier {
    fun begin(work: Work): Task

    /** One running task; exactly one of its methods ends it. */
    interface Task {
        fun complete(message: String)

        fun cancel()

        fun fail(error: ThrowableInfo)
    }

    /** Tells no one. */
    object None : TaskNotifier {
        override fun begin(work: Work): Task = object : Task {
            override fun complete(message: String) = Unit

            override fun cancel() = Unit

            override fun fail(error: ThrowableInfo) = Unit
        }
    }
}

/** Prints each task's start and end to [out]. */
class PrintingTaskNotifier(private val out: PrintStream) : TaskNotifier {
    override fun begin(work: Work): TaskNotifier.Task {
        out.println("[${work.id}] ${work.title}: started")
        return object : TaskNotifier.Task {
            override fun complete(message: String) = out.println("[${work.id}] ${work.title}: done. $message")

            override fun cancel() = out.println("[${work.id}] ${work.title}: cancelled")

            override fun fail(error: ThrowableInfo) = out.println("[${work.id}] ${work.title}: failed: ${error.type}: ${error.message}")
        }
    }
}

/** What a failure was, without the throwable itself. */
data class ThrowableInfo(val type: String, val message: String?) {
    companion object {
        fun of(failure: Throwable): ThrowableInfo = ThrowableInfo(failure.javaClass.simpleName, failure.message)
    }
}
