-- Tables of the platform databases (dc_collection, dc_manage, dc_apply, dc_standard, dc_statistics),
-- created on first use of each by SessionFactoryManager.

CREATE TABLE IF NOT EXISTS dc_excel_template (
    template_id BIGINT NOT NULL,
    data_category INT,
    import_type INT,
    organization_id BIGINT,
    template_name VARCHAR(255),
    template_order INT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (template_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_excel_sheet (
    sheet_id BIGINT NOT NULL,
    datasource_id BIGINT,
    directory_id BIGINT,
    entity_id BIGINT,
    entity_table_name VARCHAR(255),
    is_primary_table INT,
    organization_id BIGINT,
    plat_code VARCHAR(50),
    sheet_order INT,
    template_id BIGINT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (sheet_id),
    KEY idx_dc_excel_sheet_template (template_id),
    KEY idx_dc_excel_sheet_entity (entity_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_excel_details (
    record_id BIGINT NOT NULL,
    details LONGTEXT,
    file_id BIGINT,
    number_of_failures INT,
    number_of_successful INT,
    organization_id BIGINT,
    record_date_time DATETIME,
    template_id BIGINT,
    total_number INT,
    user_id BIGINT,
    user_name VARCHAR(255),
    is_delete INT DEFAULT 0,
    PRIMARY KEY (record_id),
    KEY idx_dc_excel_details_template (template_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_form_template (
    id BIGINT NOT NULL,
    data_category INT,
    directory_id BIGINT,
    file_path VARCHAR(1000),
    mode INT,
    name VARCHAR(255),
    `order` INT,
    organization_id BIGINT,
    plat_code VARCHAR(50),
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_dc_form_template_directory (directory_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_temp_file (
    file_id BIGINT NOT NULL,
    file_ext VARCHAR(50),
    file_name VARCHAR(500),
    file_size BIGINT,
    ftp_path VARCHAR(1000),
    is_temp_file INT DEFAULT 0,
    organization_id BIGINT,
    original_file_name VARCHAR(500),
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (file_id),
    KEY idx_dc_temp_file_user (user_id),
    KEY idx_dc_temp_file_name (file_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_directory_property_config (
    property_id BIGINT NOT NULL,
    data_category INT,
    is_public INT,
    is_required INT,
    property_cn_name VARCHAR(255),
    property_code VARCHAR(255),
    property_length INT,
    property_name VARCHAR(255),
    property_order INT,
    special_database_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (property_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_directory_scene (
    scene_id BIGINT NOT NULL,
    data_category INT,
    scene_code VARCHAR(255),
    scene_name VARCHAR(255),
    scene_order INT,
    special_database_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (scene_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_collection_directory (
    directory_id BIGINT NOT NULL,
    data_resource_name VARCHAR(255),
    data_resource_value VARCHAR(255),
    directory_name VARCHAR(255),
    directory_order INT,
    directory_type INT,
    dynamic_order_field VARCHAR(255),
    dynamic_table_name VARCHAR(255),
    dynamic_text_field VARCHAR(255),
    dynamic_value_field VARCHAR(255),
    file_id BIGINT,
    icon_name VARCHAR(255),
    is_inherit_directory_property INT NOT NULL DEFAULT 0,
    parent_directory_id BIGINT,
    scene_code VARCHAR(255),
    scene_id BIGINT,
    special_database_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (directory_id),
    KEY idx_dc_res_collection_directory_scene (scene_id),
    KEY idx_dc_res_collection_directory_parent (parent_directory_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_directory_property (
    directory_id BIGINT NOT NULL,
    organization_id BIGINT,
    property_id BIGINT,
    property_value VARCHAR(4000),
    publish_directory_id BIGINT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    KEY idx_dc_res_directory_property_key (directory_id, property_id, publish_directory_id),
    KEY idx_dc_res_directory_property_property (property_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_publish_directory (
    publish_directory_id BIGINT NOT NULL,
    data_resource_name VARCHAR(255),
    data_resource_value VARCHAR(255),
    directory_create_time DATETIME,
    directory_create_type INT,
    directory_id BIGINT,
    directory_last_publish_time DATETIME,
    directory_name VARCHAR(255),
    directory_order INT,
    directory_type INT,
    dynamic_value VARCHAR(255),
    file_id BIGINT,
    icon_name VARCHAR(255),
    organization_id BIGINT,
    publish_parent_directory_id BIGINT,
    scene_code VARCHAR(255),
    scene_id BIGINT,
    user_id BIGINT,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (publish_directory_id),
    KEY idx_dc_res_publish_directory_scene (scene_id),
    KEY idx_dc_res_publish_directory_parent (publish_parent_directory_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_special_database (
    special_database_id BIGINT NOT NULL,
    apply_id BIGINT,
    delete_authority INT,
    description VARCHAR(1000),
    `order` INT,
    org_id_record BIGINT,
    special_database_name VARCHAR(255),
    update_authority INT,
    user_id_record BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (special_database_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_file_info_table (
    file_table_id BIGINT NOT NULL,
    data_category INT,
    data_source_id BIGINT,
    description VARCHAR(1000),
    file_root_path VARCHAR(500),
    file_table_cn_name VARCHAR(255),
    file_table_code VARCHAR(255),
    file_table_name VARCHAR(255),
    file_table_order INT,
    organization_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT NOT NULL DEFAULT 0,
    PRIMARY KEY (file_table_id),
    KEY idx_dc_file_info_table_code (file_table_code),
    KEY idx_dc_file_info_table_source (data_source_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_file_info_field (
    field_id BIGINT NOT NULL,
    data_item_id BIGINT,
    data_range BIGINT,
    data_range_config TEXT,
    data_rule VARCHAR(1000),
    data_rule_description VARCHAR(2000),
    description VARCHAR(1000),
    field_cn_name VARCHAR(255),
    field_code VARCHAR(255),
    field_length INT,
    field_name VARCHAR(255),
    field_order INT,
    field_scale INT,
    field_status INT NOT NULL DEFAULT 0,
    field_type VARCHAR(50),
    file_table_id BIGINT,
    is_primary_key INT NOT NULL DEFAULT 0,
    is_reference INT NOT NULL DEFAULT 0,
    is_required INT NOT NULL DEFAULT 0,
    is_system INT NOT NULL DEFAULT 0,
    organization_id BIGINT,
    show_in_browse INT,
    show_in_edit INT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT NOT NULL DEFAULT 0,
    PRIMARY KEY (field_id),
    KEY idx_dc_file_info_field_table (file_table_id),
    KEY idx_dc_file_info_field_item (data_item_id),
    KEY idx_dc_file_info_field_range (data_range)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_file_info_table (
    file_table_id BIGINT NOT NULL,
    data_category INT,
    data_source_id BIGINT,
    description VARCHAR(1000),
    file_root_path VARCHAR(500),
    file_table_cn_name VARCHAR(255),
    file_table_code VARCHAR(255),
    file_table_name VARCHAR(255),
    file_table_order INT,
    org_id_record BIGINT,
    user_id_record BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT NOT NULL DEFAULT 0,
    PRIMARY KEY (file_table_id),
    KEY idx_dc_res_file_info_table_code (file_table_code),
    KEY idx_dc_res_file_info_table_source (data_source_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_file_info_field (
    field_id BIGINT NOT NULL,
    data_item_id BIGINT,
    data_range BIGINT,
    data_range_config TEXT,
    data_rule VARCHAR(1000),
    data_rule_description VARCHAR(2000),
    description VARCHAR(1000),
    field_cn_name VARCHAR(255),
    field_code VARCHAR(255),
    field_length INT,
    field_name VARCHAR(255),
    field_order INT,
    field_scale INT,
    field_status INT NOT NULL DEFAULT 0,
    field_type VARCHAR(50),
    file_table_id BIGINT,
    is_primary_key INT NOT NULL DEFAULT 0,
    is_reference INT NOT NULL DEFAULT 0,
    is_required INT NOT NULL DEFAULT 0,
    is_system INT NOT NULL DEFAULT 0,
    org_id_record BIGINT,
    user_id_record BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT NOT NULL DEFAULT 0,
    PRIMARY KEY (field_id),
    KEY idx_dc_res_file_info_field_table (file_table_id),
    KEY idx_dc_res_file_info_field_range (data_range)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_metadata_directory (
    directory_id BIGINT NOT NULL,
    data_category INT,
    data_source_id BIGINT,
    description VARCHAR(1000),
    directory_category INT,
    directory_code VARCHAR(255),
    directory_level INT,
    directory_name VARCHAR(255),
    directory_order INT,
    directory_type INT,
    file_table_id BIGINT,
    organization_id BIGINT,
    parent_directory_id BIGINT,
    special_database_id BIGINT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (directory_id),
    KEY idx_dc_metadata_directory_parent (parent_directory_id),
    KEY idx_dc_metadata_directory_file_table (file_table_id),
    KEY idx_dc_metadata_directory_source (data_source_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_directory (
    directory_id BIGINT NOT NULL,
    data_category INT,
    data_source_id BIGINT,
    description VARCHAR(1000),
    directory_category INT,
    directory_code VARCHAR(255),
    directory_level INT,
    directory_name VARCHAR(255),
    directory_order INT,
    directory_type INT,
    file_table_id BIGINT,
    organization_id BIGINT,
    parent_directory_id BIGINT,
    special_database_id BIGINT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (directory_id),
    KEY idx_dc_res_directory_parent (parent_directory_id),
    KEY idx_dc_res_directory_file_table (file_table_id),
    KEY idx_dc_res_directory_special_database (special_database_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_metadata_entity (
    entity_id BIGINT NOT NULL,
    business_id BIGINT,
    data_category INT,
    data_schema_name VARCHAR(255),
    data_source_id BIGINT,
    description VARCHAR(1000),
    directory_id BIGINT,
    entity_ai_analysis TEXT,
    entity_code VARCHAR(255),
    entity_name VARCHAR(255),
    entity_res_tag VARCHAR(1000),
    entity_table_name VARCHAR(255),
    expand1 VARCHAR(1000),
    expand7 VARCHAR(1000),
    expand8 VARCHAR(1000),
    is_exist_new_version INT,
    is_master_entity INT,
    is_reedit INT,
    organization_id BIGINT,
    parent_entity_id BIGINT,
    ref_biz_entity_id BIGINT,
    ref_entity_id BIGINT,
    ref_entity_version VARCHAR(50),
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (entity_id),
    KEY idx_dc_metadata_entity_directory (directory_id),
    KEY idx_dc_metadata_entity_table (data_source_id, entity_table_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_metadata_entity_info_item (
    info_item_id BIGINT NOT NULL,
    business_id BIGINT,
    child_entity_id BIGINT,
    data_range_config TEXT,
    data_item_code VARCHAR(255),
    data_item_id BIGINT,
    data_item_name VARCHAR(255),
    data_length INT,
    data_range BIGINT,
    data_rule VARCHAR(1000),
    data_rule_description VARCHAR(2000),
    data_scale INT,
    data_type VARCHAR(50),
    description VARCHAR(1000),
    entity_id BIGINT,
    info_item_code VARCHAR(255),
    info_item_name VARCHAR(255),
    info_item_order INT,
    info_item_parent_id BIGINT,
    info_item_status INT,
    info_item_type INT,
    is_exist_new_version INT,
    is_primary_key INT,
    is_reedit INT,
    is_reference INT,
    is_required INT,
    organization_id BIGINT,
    ref_biz_field_id BIGINT,
    ref_field_id BIGINT,
    ref_field_version VARCHAR(50),
    show_in_browse INT,
    show_in_edit INT,
    user_id BIGINT,
    version VARCHAR(50),
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (info_item_id),
    KEY idx_dc_metadata_entity_info_item_entity (entity_id),
    KEY idx_dc_metadata_entity_info_item_parent (info_item_parent_id),
    KEY idx_dc_metadata_entity_info_item_range (data_range)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_metadata_entity_relations (
    relation_id BIGINT NOT NULL,
    fk_entity_id BIGINT,
    fk_info_item_id BIGINT,
    organization_id BIGINT,
    pk_entity_id BIGINT,
    pk_info_item_id BIGINT,
    relation_name VARCHAR(255),
    relation_type INT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (relation_id),
    KEY idx_dc_metadata_entity_relations_pk (pk_entity_id),
    KEY idx_dc_metadata_entity_relations_fk (fk_entity_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_res_entity_relations (
    relation_id BIGINT NOT NULL,
    fk_entity_id BIGINT,
    fk_info_item_id BIGINT,
    organization_id BIGINT,
    pk_entity_id BIGINT,
    pk_info_item_id BIGINT,
    relation_name VARCHAR(255),
    relation_type INT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (relation_id),
    KEY idx_dc_res_entity_relations_pk (pk_entity_id),
    KEY idx_dc_res_entity_relations_fk (fk_entity_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_metadata_element_config (
    element_id BIGINT NOT NULL,
    element_cn_name VARCHAR(255),
    element_data_length INT,
    element_data_type VARCHAR(50),
    element_name VARCHAR(255),
    element_order INT,
    is_system INT,
    user_id BIGINT,
    organization_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (element_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_metadatapublicelement (
    directoryid BIGINT NOT NULL,
    entityid BIGINT,
    PRIMARY KEY (directoryid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_interface_entity_relation (
    interface_id BIGINT NOT NULL,
    entity_id BIGINT NOT NULL,
    interface_name VARCHAR(255),
    directory_name VARCHAR(255),
    PRIMARY KEY (interface_id, entity_id),
    KEY idx_dc_interface_entity_relation_entity (entity_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_data_sync_dir (
    id BIGINT NOT NULL,
    name VARCHAR(255),
    `order` INT,
    org_id_record BIGINT,
    parent_id BIGINT,
    type INT,
    user_id_record BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_dc_data_sync_dir_parent (parent_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_data_sync_task (
    id BIGINT NOT NULL,
    data_sync_dir_id BIGINT,
    delete_mode INT,
    dirty_data_threshold_value INT,
    first_run_time DATETIME,
    org_id_record BIGINT,
    read_write_statistics TEXT,
    run_status INT,
    source_data_source_id BIGINT,
    sync_mark_timestamp INT,
    sync_table_structure_change INT,
    target_data_source_id BIGINT,
    user_id_record BIGINT,
    user_name_record VARCHAR(255),
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_dc_data_sync_task_dir (data_sync_dir_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_data_sync_task_tables (
    id BIGINT NOT NULL,
    data_sync_task_id BIGINT,
    data_sync_task_info TEXT,
    field_mapping_mode INT,
    org_id_record BIGINT,
    plat_code VARCHAR(50),
    read_write_statistics TEXT,
    source_database_name VARCHAR(255),
    source_database_schema VARCHAR(255),
    source_table_name VARCHAR(255),
    target_database_name VARCHAR(255),
    target_table_create_mode INT,
    target_table_directory_id BIGINT,
    user_id_record BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_dc_data_sync_task_tables_task (data_sync_task_id),
    KEY idx_dc_data_sync_task_tables_target_dir (target_table_directory_id),
    KEY idx_dc_data_sync_task_tables_target_db (target_database_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_data_sync_task_fields (
    id BIGINT NOT NULL,
    data_sync_task_table_id BIGINT,
    `order` INT,
    org_id_record BIGINT,
    source_field_is_required INT,
    source_field_name VARCHAR(255),
    source_field_type VARCHAR(255),
    source_is_primary_key INT,
    target_field_id BIGINT,
    target_field_type VARCHAR(255),
    user_id_record BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_dc_data_sync_task_fields_table (data_sync_task_table_id),
    KEY idx_dc_data_sync_task_fields_target (target_field_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_data_desensitize (
    id BIGINT NOT NULL,
    cover_length INT,
    cover_value VARCHAR(255),
    field_id BIGINT,
    `offset` INT,
    offset_direction INT,
    org_id_record BIGINT,
    plat_code INT,
    table_id BIGINT,
    table_type INT,
    type BIGINT,
    user_id_record BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_dc_data_desensitize_table (table_id),
    KEY idx_dc_data_desensitize_field (field_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_develop_config (
    config_id BIGINT NOT NULL,
    config_plat_code VARCHAR(50),
    config_plat_json TEXT,
    organization_id BIGINT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (config_id),
    KEY idx_dc_develop_config_plat (config_plat_code)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_log (
    id BIGINT NOT NULL,
    log_level INT,
    log_type INT,
    logger_information TEXT,
    stack_information LONGTEXT,
    plat_code VARCHAR(50),
    log_operation_mark VARCHAR(255),
    PRIMARY KEY (id),
    KEY idx_dc_log_operation_mark (log_operation_mark)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_report (
    id BIGINT NOT NULL,
    config TEXT,
    name VARCHAR(255),
    `order` INT,
    org_id_record BIGINT,
    parent_id BIGINT,
    type INT,
    u_id BIGINT,
    user_id_record BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_dc_report_parent (parent_id),
    KEY idx_dc_report_u_id (u_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_warning_recipient (
    id BIGINT NOT NULL,
    participation_org_id BIGINT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_server_monitor (
    id BIGINT NOT NULL,
    ip VARCHAR(255),
    password VARCHAR(255),
    timing_cron VARCHAR(100),
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_resource_monitor (
    id BIGINT NOT NULL,
    apply_interface_count INT,
    business_system_count INT,
    classify_count INT,
    code_table_count INT,
    collection_interface_count INT,
    data_disk_space BIGINT,
    data_share_count INT,
    manage_plat_data_disk_space BIGINT,
    metadata_count INT,
    plat_file_count BIGINT,
    special_database_count INT,
    specific_dir_classify INT,
    specific_dir_id BIGINT,
    specific_dir_plat_code VARCHAR(50),
    today_collection_count INT,
    today_collection_file_count BIGINT,
    total_data_count INT,
    total_field_count INT,
    total_table_count INT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (id),
    KEY idx_dc_resource_monitor_dir (specific_dir_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_table_statistics (
    table_id VARCHAR(100) NOT NULL,
    data_count INT,
    is_show INT,
    `order` INT,
    org_id BIGINT,
    table_plat_code INT,
    user_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    -- no unique key: a table removed from the dashboard (is_delete 1) can be added again as a new row
    KEY idx_dc_table_statistics_table (table_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_interface_service_monitor (
    id BIGINT NOT NULL,
    name VARCHAR(255),
    status INT,
    url VARCHAR(500),
    update_time DATETIME,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_data_push_monitor (
    interface_user_id BIGINT NOT NULL,
    interface_user_cn_name VARCHAR(255),
    interface_user_name VARCHAR(255),
    push_status INT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT DEFAULT 0,
    PRIMARY KEY (interface_user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS dc_interface_invoke_detail (
    id BIGINT NOT NULL,
    interface_plat_code INT,
    request_id VARCHAR(50),
    interface_id BIGINT,
    invoke_user_id BIGINT,
    invoke_status INT,
    invoke_start_time DATETIME,
    invoke_end_time DATETIME,
    elapsed_time BIGINT,
    invoke_ip VARCHAR(50),
    failure_reason VARCHAR(500),
    invoke_parameter TEXT,
    out_parameter TEXT,
    user_id BIGINT,
    org_id BIGINT,
    create_time DATETIME,
    update_time DATETIME,
    is_delete INT,
    PRIMARY KEY (id),
    KEY idx_dc_interface_invoke_detail_interface (interface_id),
    KEY idx_dc_interface_invoke_detail_start (invoke_start_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
