package com.ralsaren.android.core.database;

/**
 * Job command entity: the text to send to the server to move a job to a status (a JobStatus name).
 */
public class JobCommand {
    /**
     * The id stays null until the DAO inserts the row. Command and status must be set before
     * insert, because their columns are NOT NULL.
     */
    private Long id;
    private String command;
    private String status;

    public JobCommand() {
    }

    public JobCommand(Long id) {
        this.id = id;
    }

    public JobCommand(Long id, String command, String status) {
        this.id = id;
        this.command = command;
        this.status = status;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
