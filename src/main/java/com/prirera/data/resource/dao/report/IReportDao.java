package com.prirera.data.resource.dao.report;

public interface IReportDao {
}
